/*
 * Pages the list 1..45 with PaginationUtils and checks the bounds of each page. The last page is
 * then passed to PaginationHelper.calcPage to check the page description built from it.
 */
package com.veldevel.ocp.common.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.helper.PaginationHelper;
import com.veldevel.ocp.alarm.model.OcpCustomPage;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * Paging of a list in memory, with zero-based pages as the rule search passes them on to the
 * page description.
 */
class PaginationUtilsTest {

    private static final List<Integer> ROWS = IntStream.rangeClosed(1, 45).boxed().collect(Collectors.toList());

    @Test
    void pagesAreZeroBasedAndTheLastOneIsShort() {
        // A null page means page 0.
        assertEquals(ROWS.subList(0, 20), PaginationUtils.paging(ROWS, null, 20).getList());
        // Page 1 of size 20 covers indexes 20 to 39, which hold the values 21 to 40.
        assertEquals(ROWS.subList(20, 40), PaginationUtils.paging(ROWS, 1, 20).getList());
        List<Integer> last = PaginationUtils.paging(ROWS, 2, 20).getList();
        assertEquals(ROWS.subList(40, 45), last);
        // Page 3 would start at index 60, past the end, so it comes back empty rather than
        // throwing.
        assertTrue(PaginationUtils.paging(ROWS, 3, 20).getList().isEmpty());
        assertEquals(ROWS, PaginationUtils.paging(ROWS, 0, null).getList(), "no size: the whole list");
        // A negative page is rejected.
        assertThrows(IllegalArgumentException.class, () -> PaginationUtils.paging(ROWS, -1, 20));

        // As the rule search does: the total is counted before paging.
        OcpCustomPage page = PaginationHelper.calcPage(ROWS.size(), 2, 20, last.size());
        assertEquals(45L, page.getTotalElements());
        assertEquals(3, page.getTotalPages());
        assertEquals(3, page.getNumber());
        assertEquals(20, page.getSize());
    }
}
