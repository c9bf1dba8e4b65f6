/*
 * Runs a channel script once per send. The directory is created if missing, resolveScript picks or
 * writes the script, and the shebang decides the command. The process runs with input from
 * /dev/null and output redirected to temporary files. The exit code and those files then fill the
 * response. Failures of every kind come back as an unsuccessful response rather than an exception,
 * and the temporary files are removed on every path.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.ScriptChannel;
import com.veldevel.ocp.alarm.utils.ShebangParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Runs the channel's script with the interpreter named on its shebang line. Inline script content
 * is written to a file in the script directory first; otherwise the script file named by the
 * channel is taken from that directory. The variables are passed as environment variables of the
 * same name, unless the server's environment has that name. Exit code 0 is a success whose reply
 * is the script's standard output; a script still running after the once timeout is killed.
 */
@Slf4j
public class ScriptSenderImpl implements IMessageSender {

    /**
     * Keys such as "alarm-level" or "1x" fail this pattern and are not passed to the script.
     */
    private static final Pattern ENV_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Upper bound, in characters, on the trimmed output kept as the reply.
     */
    private static final int MAX_REPLY_LENGTH = 4096;

    private final ScriptChannel scriptChannel;
    private final Long channelId;
    private final ScriptSendConfiguration configuration;

    public ScriptSenderImpl(OcpChannelSettings channelSettings, Long channelId,
            ScriptSendConfiguration configuration) {
        Validate.notNull(channelSettings, "channelSettings is null");
        Validate.notNull(channelSettings.getScriptChannel(), "scriptChannel is null");
        Validate.notNull(configuration, "configuration is null");
        this.scriptChannel = channelSettings.getScriptChannel();
        this.channelId = channelId;
        this.configuration = configuration;
    }

    @Override
    public OcpAlarmSendResponse send(Map<String, String> variablesMap) {
        // The response starts unsuccessful. The timeout return and both catch blocks hand it back
        // as is, apart from the message they set.
        OcpAlarmSendResponse response = OcpAlarmSendResponse.builder()
                .isSuccessful(false)
                .sendTime(OffsetDateTime.now())
                .build();
        // Declared outside the try so that finally can delete the files and the interrupt handler
        // can kill the process.
        File stdout = null;
        File stderr = null;
        Process process = null;
        try {
            // The absolute, normalized form lets resolveScript's startsWith check compare like
            // with like.
            Path directory = Paths.get(configuration.getScriptDirectory()).toAbsolutePath().normalize();
            Files.createDirectories(directory);
            Path script = resolveScript(directory);
            String content = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);

            List<String> command = new ArrayList<>();
            String program = ShebangParser.parseProgram(content);
            // The shebang program is split on spaces, so "/usr/bin/env python3" becomes
            // ["/usr/bin/env", "python3"], and the script path is appended after it. Without a
            // shebang program, "sh" is used.
            command.addAll(StringUtils.isEmpty(program) ? List.of("sh") : Arrays.asList(program.split(" ")));
            command.add(script.toString());

            // Output goes to files rather than pipes, so waitFor needs no thread draining the
            // output while the script runs.
            stdout = File.createTempFile("alarm-script-", ".out");
            stderr = File.createTempFile("alarm-script-", ".err");
            // The script runs inside the script directory, and reading standard input gets end of
            // file at once.
            ProcessBuilder processBuilder = new ProcessBuilder(command)
                    .directory(directory.toFile())
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectOutput(stdout)
                    .redirectError(stderr);
            Map<String, String> environment = processBuilder.environment();
            // With a null map the script sees only the server's environment.
            if (variablesMap != null) {
                variablesMap.forEach((key, value) -> {
                    // The server's own environment (PATH and the like) is never overridden.
                    if (key != null && value != null && ENV_NAME_PATTERN.matcher(key).matches()) {
                        environment.putIfAbsent(key, value);
                    }
                });
            }

            long timeoutMs = configuration.getOnceTimeout().toMillis();
            process = processBuilder.start();
            // A false result means the script is still running. It is killed and the response
            // keeps no code.
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                response.setMessage(String.format("script timed out after %d ms", timeoutMs));
                return response;
            }
            // The code is recorded for success and failure alike.
            int exitCode = process.exitValue();
            String out = readReply(stdout);
            response.setCode(String.valueOf(exitCode));
            if (exitCode == 0) {
                response.setSuccessful(true);
                response.setMessage(out);
            } else {
                // stderr is preferred, with stdout as the fallback. A script that exits 2 with
                // only "bad token" on stdout gives "script exited with code 2: bad token".
                String err = readReply(stderr);
                response.setMessage(String.format("script exited with code %d: %s", exitCode,
                        StringUtils.isEmpty(err) ? out : err));
            }
        } catch (InterruptedException e) {
            // Kills the child and restores the thread's interrupt flag so the caller can still see
            // the interruption.
            if (process != null) {
                process.destroyForcibly();
            }
            Thread.currentThread().interrupt();
            response.setMessage("script interrupted");
        } catch (Exception e) {
            log.warn("run script failed, channelId={}", channelId, e);
            response.setMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            deleteQuietly(stdout);
            deleteQuietly(stderr);
        }
        return response;
    }

    /**
     * Inline content goes to a file named after the channel and the content's digest, so a
     * changed script gets a new file and runs in flight keep theirs. A named file must lie in the
     * script directory.
     */
    private Path resolveScript(Path directory) throws IOException {
        // A null flag counts as false, so the named-file branch is used.
        if (Boolean.TRUE.equals(scriptChannel.getScriptContentEnabled())) {
            String content = scriptChannel.getScriptContent();
            Validate.notEmpty(content, "script content is empty");
            // For example, channel 7 gives "channel_7_" followed by 16 hex digits and ".script". A
            // null channelId uses "test" in place of the id.
            String fileName = String.format("channel_%s_%s.script", channelId == null ? "test" : channelId,
                    digest(content));
            Path script = directory.resolve(fileName);
            if (!Files.exists(script)) {
                // The content is written to a temporary file in the same directory and then moved
                // atomically. A concurrent send therefore never runs a half-written script, and
                // REPLACE_EXISTING lets two racing writers of the same content both succeed.
                Path temp = Files.createTempFile(directory, "channel_", ".tmp");
                Files.write(temp, content.getBytes(StandardCharsets.UTF_8));
                Files.move(temp, script, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            return script;
        }
        // The script path wins, and the command template is used as a file name only when the path
        // is empty.
        String fileName = StringUtils.isNotEmpty(scriptChannel.getScriptPath()) ? scriptChannel.getScriptPath()
                : scriptChannel.getScriptCommandTemplate();
        Validate.notEmpty(fileName, "script file is not set");
        // Normalizing first makes "../other.sh" resolve outside the directory, so the startsWith
        // check rejects it.
        Path script = directory.resolve(fileName.trim()).normalize();
        Validate.isTrue(script.startsWith(directory), "script file %s is not in the script directory", fileName);
        Validate.isTrue(Files.isRegularFile(script), "script file %s does not exist", fileName);
        return script;
    }

    private static String digest(String content) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 hex digits, that is 8 bytes, of the SHA-256 hash.
            return HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readReply(File file) throws IOException {
        // Decoded as UTF-8, trimmed, then cut to MAX_REPLY_LENGTH characters.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        return text.length() > MAX_REPLY_LENGTH ? text.substring(0, MAX_REPLY_LENGTH) : text;
    }

    private static void deleteQuietly(File file) {
        // If deletion fails now, the file is deleted when the JVM exits.
        if (file != null && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
