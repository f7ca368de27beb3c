/*
 * Unchecked exception carrying a message or a wrapped cause, with a status that is always 400.
 */
package com.brisaren.uniapp.plugin.mogu.utils;

public class BadRequestException extends RuntimeException {

    private Integer status = 400;

    public BadRequestException(String msg) {
        super(msg);
    }


    public BadRequestException(Exception e) {
        super(e);
    }

    public Integer getStatus() {
        return status;
    }

}
