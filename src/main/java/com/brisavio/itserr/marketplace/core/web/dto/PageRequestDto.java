package com.brisavio.itserr.marketplace.core.web.dto;

import com.brisavio.itserr.marketplace.core.web.enums.SortDirection;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Immutable paging and sorting request. Values are kept exactly as given, with no range or null
 * checks.
 */
@Builder
@Getter
@EqualsAndHashCode
@ToString
public class PageRequestDto {

    /**
     * Current page index.
     */
    private final int            pageNumber;

    /**
     * Page size.
     */
    private final int            pageSize;

    /**
     * Name of the field used for sorting.
     */
    private final String         sort;

    /**
     * Direction of sorting.
     */
    private final SortDirection  direction;

}
