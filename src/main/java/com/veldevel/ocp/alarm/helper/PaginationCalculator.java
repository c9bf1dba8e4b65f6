/*
 * Normalises page number and page size values before they are used for a query. Constructor
 * arguments fix a page-number shift, a default size and an optional cap. With the no-argument
 * defaults, page 1 becomes 0, a null page becomes 0, a null size becomes 20 and sizes above 200
 * become 200.
 */
package com.veldevel.ocp.alarm.helper;

public class PaginationCalculator {

    public static final int DEFAULT_START_PAGE = 1;
    public static final int DEFAULT_FIX_TO_START_PAGE = 0;

    public static final int DEFAULT_DEFAULT_PAGE_SIZE = 20;

    public static final int DEFAULT_MAX_PAGE_SIZE = 200;

    private boolean isMaxPageSizeEnabled = false;

    /**
     * Added to every page number; it is fixToStartPage minus startPage, which is -1 by default.
     */
    private final int pageOffset;

    private final int defaultPageNo;

    /**
     * Stays 0 when the constructor gets a non-positive default, and fixPageSize then returns null
     * for a null size.
     */
    private int defaultPageSize = 0;

    private final int maxPageSize;

    public PaginationCalculator() {
        this(DEFAULT_START_PAGE, DEFAULT_FIX_TO_START_PAGE, DEFAULT_DEFAULT_PAGE_SIZE, DEFAULT_MAX_PAGE_SIZE);
    }

    public PaginationCalculator(int defaultPageSize, int maxPageSize) {
        this(DEFAULT_START_PAGE, DEFAULT_FIX_TO_START_PAGE, defaultPageSize, maxPageSize);
    }

    public PaginationCalculator(int startPage, int fixToStartPage, int defaultPageSize, int maxPageSize) {
        this.pageOffset = fixToStartPage - startPage;
        this.defaultPageNo = startPage;

        if (defaultPageSize > 0) {
            this.defaultPageSize = defaultPageSize;
        }

        this.maxPageSize = maxPageSize;
        // A maxPageSize of 0 or below turns the cap off.
        if (maxPageSize > 0) {
            isMaxPageSizeEnabled = true;
        }
    }

    /**
     * 计算pageNo 默认 defaultPageNo -> 0
     *
     * @param pageNo 当前pageNo
     * @return 修正后的pageNo
     */
    public Integer fixPageNo(Integer pageNo) {
        if (pageNo == null) {
            pageNo = defaultPageNo;
        }
        // With the defaults, page 3 becomes 3 + (-1) = 2.
        return pageNo + pageOffset;
    }

    /**
     * 计算pageSize 为空时返回defaultPageSize ， 大于maxPageSize 返回maxPageSize
     *
     * @param pageSize 待修正的pageSize
     * @return 修正后的pageSize
     */
    public Integer fixPageSize(Integer pageSize) {
        if (pageSize == null) {
            if (defaultPageSize > 0) {
                return defaultPageSize;
            } else {
                return null;
            }
        }

        // Only the upper bound is enforced; zero or negative sizes pass through unchanged.
        if (isMaxPageSizeEnabled && pageSize > maxPageSize) {
            pageSize = maxPageSize;
        }

        return pageSize;
    }

}
