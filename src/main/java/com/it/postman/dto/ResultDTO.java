/*
 * Holds one parsed server answer with non-null defaults: empty strings, empty lists, count 0 and
 * pageSize 10, so a field the parser never sets still reads as a usable value; only data starts
 * null.
 */
package com.it.postman.dto;

import java.util.ArrayList;

/** A parsed server answer; Java bean, as its callers use both accessor and property forms. */
public class ResultDTO {

    private String message = "";
    /**
     * -1 lies outside the HTTP status range, so it cannot be mistaken for a real status.
     */
    private int statusCode = -1;
    private int pageSize = 10;
    private int count = 0;
    private Object data = null;
    /**
     * list and subList hold plain Objects; callers cast them to the element type they expect, as
     * MYPackage does with UtilityDTO.
     */
    private ArrayList<Object> list = new ArrayList<>();
    private String fileName = "";
    private String content = "";
    private ArrayList<Object> subList = new ArrayList<>();

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public ArrayList<Object> getList() { return list; }
    /**
     * The setters store whatever they are given, including null, which replaces the empty default.
     */
    public void setList(ArrayList<Object> list) { this.list = list; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public ArrayList<Object> getSubList() { return subList; }
    public void setSubList(ArrayList<Object> subList) { this.subList = subList; }
}
