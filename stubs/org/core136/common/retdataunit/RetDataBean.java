// Stand-in for the maker's common library, which no registry serves: the result that a service hands back.
package org.core136.common.retdataunit;

public class RetDataBean {

    private final String status;
    private final String msg;
    private final Object data;

    public RetDataBean(String status, String msg, Object data) {
        this.status = status;
        this.msg = msg;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
