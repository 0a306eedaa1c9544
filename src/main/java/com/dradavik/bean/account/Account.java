/*
 * Carries the acting account's id, organisation and operation flag into services and run logs.
 */
package com.dradavik.bean.account;

import lombok.Data;

@Data
public class Account {

    private String accountId;
    private String orgId;
    private String opFlag;
}
