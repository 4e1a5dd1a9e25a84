/*
 * Ascending or descending order for sorting a requested page.
 */
package com.brisavio.itserr.marketplace.core.web.enums;

public enum SortDirection {
    ASC, DESC;
}
