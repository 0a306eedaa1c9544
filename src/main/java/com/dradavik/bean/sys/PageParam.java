/*
 * Paging input: page number and size, sort order, and the organisation to filter by.
 */
package com.dradavik.bean.sys;

import lombok.Data;

@Data
public class PageParam {

    private Integer pageNumber;
    private Integer pageSize;
    private String orderBy;
    private String orgId;
}
