// Stand-in for the maker's common library, which no registry serves: builds a RetDataBean for each outcome.
package org.core136.common.retdataunit;

public class RetDataTools {

    public static RetDataBean Ok(String msg, Object data) {
        return new RetDataBean("200", msg, data);
    }

    public static RetDataBean NotOk(String msg) {
        return new RetDataBean("500", msg, null);
    }

    public static RetDataBean Error(String msg) {
        return new RetDataBean("100", msg, null);
    }
}
