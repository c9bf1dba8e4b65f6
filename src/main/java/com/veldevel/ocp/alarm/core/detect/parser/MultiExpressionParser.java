/*
 * Parses a rule expression into a MultiExpression tree. parse reads the whole Reader into input,
 * then the grammar methods parseOr, parseAnd and parseFactor work through it with one token of
 * lookahead. The instance fields input, offset and current are shared by every method. next()
 * fills current and moves offset past it, and expect() checks current and then advances. Every
 * syntax or lexing problem surfaces as a ParseException that quotes the offending token's position
 * and the full input.
 */
package com.veldevel.ocp.alarm.core.detect.parser;

import com.veldevel.ocp.alarm.core.detect.expression.BaseExpression;
import com.veldevel.ocp.alarm.core.detect.expression.Expression;
import com.veldevel.ocp.alarm.core.detect.expression.ExpressionSymbol;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpression;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpressionSymbol;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser of rule expressions:
 * <pre>
 * expr   := term (OR term)*
 * term   := factor (AND factor)*
 * factor := '(' expr ')' | METRIC SYMBOL NUMBER
 * </pre>
 * AND binds tighter than OR; "and"/"or" are case-insensitive and "&&"/"||" are accepted too.
 * METRIC is {@code [A-Za-z_][A-Za-z0-9_.:]*}, SYMBOL one of {@code == = != > >= < <=}, and NUMBER a
 * decimal number that may be signed. The result is always a MultiExpression; a single comparison
 * gives one with no symbol and one sub-expression.
 */
public class MultiExpressionParser {

    /**
     * END marks the end of input. It is also put into current as a placeholder just before a
     * lexing error is thrown, so that error() reports the start of the bad text.
     */
    private enum TokenType {
        LEFT_PAREN, RIGHT_PAREN, AND, OR, SYMBOL, IDENTIFIER, NUMBER, END
    }

    /**
     * text keeps the input's own spelling, such as "&&" or "And", and BaseExpression receives the
     * raw metric, symbol and number strings. position is the offset of the token's first
     * character.
     */
    private static final class Token {
        private final TokenType type;
        private final String text;
        private final int position;

        private Token(TokenType type, String text, int position) {
            this.type = type;
            this.text = text;
            this.position = position;
        }
    }

    private final Reader reader;
    private String input;
    /**
     * Index of the next unread character; current has already been consumed from before it.
     */
    private int offset;
    private Token current;

    public MultiExpressionParser(Reader reader) {
        this.reader = reader;
    }

    /**
     * The result is always a MultiExpression. For example, "cpu > 80" comes back from parseOr as a
     * bare BaseExpression and is wrapped here as MultiExpression(null, [cpu > 80]).
     */
    public MultiExpression parse() throws ParseException {
        input = readAll();
        offset = 0;
        // Primes the lookahead; every parse method expects current to hold the next token.
        next();
        // Empty or whitespace-only input is rejected before any grammar rule runs.
        if (current.type == TokenType.END) {
            throw new ParseException("expression is empty");
        }
        Expression expression = parseOr();
        // Rejects leftover input after a complete expression, for example the "b" in "a > 1 b" or
        // the ")" in "a > 1)".
        if (current.type != TokenType.END) {
            throw error("unexpected '" + current.text + "'");
        }
        if (expression instanceof MultiExpression) {
            return (MultiExpression) expression;
        }
        List<Expression> subExpressions = new ArrayList<>();
        subExpressions.add(expression);
        return new MultiExpression(null, subExpressions);
    }

    /**
     * Chained ORs build one flat list rather than nested pairs, so "a>1 or b>2 or c>3" gives
     * OR[a>1, b>2, c>3]. A single term is returned unwrapped, so no one-element OR nodes appear.
     */
    private Expression parseOr() throws ParseException {
        List<Expression> terms = new ArrayList<>();
        terms.add(parseAnd());
        while (current.type == TokenType.OR) {
            next();
            terms.add(parseAnd());
        }
        return terms.size() == 1 ? terms.get(0) : new MultiExpression(MultiExpressionSymbol.OR, terms);
    }

    /**
     * Being called from parseOr for each term is what makes AND bind tighter. "a>1 or b>2 and c>3"
     * gives OR[a>1, AND[b>2, c>3]].
     */
    private Expression parseAnd() throws ParseException {
        List<Expression> factors = new ArrayList<>();
        factors.add(parseFactor());
        while (current.type == TokenType.AND) {
            next();
            factors.add(parseFactor());
        }
        return factors.size() == 1 ? factors.get(0) : new MultiExpression(MultiExpressionSymbol.AND, factors);
    }

    private Expression parseFactor() throws ParseException {
        // Parentheses add no node of their own: "(a>1)" yields the BaseExpression itself. "(a>1 or
        // b>2) and c>3" keeps the inner OR as a nested MultiExpression.
        if (current.type == TokenType.LEFT_PAREN) {
            next();
            Expression inner = parseOr();
            expect(TokenType.RIGHT_PAREN, "')'");
            return inner;
        }
        // The order is fixed as metric, symbol, number, so "80 < cpu" fails here because "80" is a
        // NUMBER token.
        Token metric = expect(TokenType.IDENTIFIER, "metric name");
        Token symbol = expect(TokenType.SYMBOL, "comparison symbol");
        Token threshold = expect(TokenType.NUMBER, "number");
        return new BaseExpression(metric.text, symbol.text, threshold.text);
    }

    /**
     * Advances only on a match and returns the matched token. On a mismatch, current is still the
     * offending token, so error() reports its position.
     */
    private Token expect(TokenType type, String what) throws ParseException {
        Token token = current;
        if (token.type != type) {
            throw error("expect " + what + " but found '" + token.text + "'");
        }
        next();
        return token;
    }

    private ParseException error(String message) {
        return new ParseException(String.format("%s at position %d of expression: %s", message, current.position,
                input));
    }

    /**
     * Reads 256-character chunks until end of stream, and an IOException becomes a ParseException.
     * The reader is not closed here.
     */
    private String readAll() throws ParseException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[256];
        try {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new ParseException("read expression failed: " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Leading whitespace is skipped, then the first character picks the token kind. "&&" and "||"
     * are tried before the comparison characters. A lone "&" or "|" reaches the final branch as an
     * unexpected character.
     */
    private void next() throws ParseException {
        while (offset < input.length() && Character.isWhitespace(input.charAt(offset))) {
            offset++;
        }
        int start = offset;
        if (offset >= input.length()) {
            current = new Token(TokenType.END, "<end>", start);
            return;
        }
        char c = input.charAt(offset);
        if (c == '(') {
            offset++;
            current = new Token(TokenType.LEFT_PAREN, "(", start);
        } else if (c == ')') {
            offset++;
            current = new Token(TokenType.RIGHT_PAREN, ")", start);
        } else if (input.startsWith("&&", offset)) {
            offset += 2;
            current = new Token(TokenType.AND, "&&", start);
        } else if (input.startsWith("||", offset)) {
            offset += 2;
            current = new Token(TokenType.OR, "||", start);
        } else if (c == '>' || c == '<' || c == '=' || c == '!') {
            offset++;
            if (offset < input.length() && input.charAt(offset) == '=') {
                offset++;
            }
            String text = input.substring(start, offset);
            if (ExpressionSymbol.fromValue(text) == null) {
                current = new Token(TokenType.END, text, start);
                throw error("unknown symbol '" + text + "'");
            }
            current = new Token(TokenType.SYMBOL, text, start);
        } else if (Character.isLetter(c) || c == '_') {
            offset++;
            while (offset < input.length() && isIdentifierPart(input.charAt(offset))) {
                offset++;
            }
            String text = input.substring(start, offset);
            MultiExpressionSymbol logical = MultiExpressionSymbol.fromValue(text);
            if (MultiExpressionSymbol.AND.equals(logical)) {
                current = new Token(TokenType.AND, text, start);
            } else if (MultiExpressionSymbol.OR.equals(logical)) {
                current = new Token(TokenType.OR, text, start);
            } else {
                current = new Token(TokenType.IDENTIFIER, text, start);
            }
        } else if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
            offset++;
            while (offset < input.length() && isNumberPart(input.charAt(offset), input.charAt(offset - 1))) {
                offset++;
            }
            String text = input.substring(start, offset);
            try {
                Double.parseDouble(text);
            } catch (NumberFormatException e) {
                current = new Token(TokenType.END, text, start);
                throw error("invalid number '" + text + "'");
            }
            current = new Token(TokenType.NUMBER, text, start);
        } else {
            current = new Token(TokenType.END, String.valueOf(c), start);
            throw error("unexpected character '" + c + "'");
        }
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == ':';
    }

    /**
     * The previous character is passed so that a sign counts as part of the number only after an
     * exponent mark. 'e' and 'E' are accepted anywhere after the first character, and bad
     * spellings are left for Double.parseDouble to reject.
     */
    private static boolean isNumberPart(char c, char previous) {
        if (Character.isDigit(c) || c == '.' || c == 'e' || c == 'E') {
            return true;
        }
        // a sign only right after an exponent mark, as in 1e-3
        return (c == '-' || c == '+') && (previous == 'e' || previous == 'E');
    }
}
