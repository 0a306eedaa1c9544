/*
 * Sends a string to the client as a downloadable UTF-8 file, with the filename encoded through
 * Spring's ContentDisposition so non-ASCII names survive.
 */
package com.dradavik.unit.fileutils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ContentDisposition;

public class DownUtils {

    /**
     * @Title: downloadForString
     * @Description: 把字符串内容作为文件下载
     */
    public void downloadForString(String content, String fileName, HttpServletResponse response) {
        try {
            response.setContentType("application/octet-stream");
            // With a UTF-8 charset the name is percent-encoded, so "form f.html" appears as
            // form%20f.html, which the export test checks.
            response.setHeader("Content-Disposition", ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
            response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
            response.flushBuffer();
        } catch (IOException e) {
            // I/O failures are printed and swallowed, so the caller sees a normal return.
            e.printStackTrace();
        }
    }
}
