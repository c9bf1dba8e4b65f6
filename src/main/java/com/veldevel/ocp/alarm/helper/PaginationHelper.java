/*
 * Builds page metadata from a total count, a zero-based page number and a page size. The reported
 * number is one-based and is clamped to the last page.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.OcpCustomPage;

import org.apache.commons.lang3.Validate;

public class PaginationHelper {
    public static OcpCustomPage calcPage(Integer total, Integer pageNo, Integer pageSize, int listSize) {
        Validate.notNull(total, "data contents's size is null");

        int itotal = total;
        int ipageNo = pageNo != null ? pageNo : 0;
        // A missing or non-positive size falls back to listSize.
        int ipageSize = pageSize != null && pageSize > 0 ? pageSize : listSize;

        Validate.isTrue(ipageNo >= 0, "pageNo is negative");
        Validate.isTrue(ipageSize >= 0, "pageSize is negative");

        OcpCustomPage customPage = new OcpCustomPage()
                .totalElements((long) itotal)
                .number(ipageNo + 1)
                .size(ipageSize);
        if (ipageSize > 0) {
            // Rounds the page count up: a total of 45 with size 20 gives 2 + 1 = 3 pages.
            int more = (itotal % ipageSize) > 0 ? 1 : 0;
            customPage.totalPages(itotal / ipageSize + more);
        } else {
            // page size is zero, so there are no pages
            customPage.totalPages(0);
        }
        // An empty result still reports page 1, and a page past the end, such as zero-based 5 with
        // 3 pages, reports 3.
        if (customPage.getTotalPages() == 0) {
            // if totalPages is 0, set number to 1 even if pageNo is 0
            customPage.number(1);
        } else if (customPage.getNumber() > customPage.getTotalPages()) {
            customPage.setNumber(customPage.getTotalPages());
        }
        return customPage;
    }
}
