/*
 * Lists every node type a rivDoc document can contain, each paired with the string that names it
 * in document content. getValue and toString both return that string.
 */
package com.dranozo.note.entity;

import androidx.annotation.NonNull;

/**
 * rivDoc内容所有类型
 */
public enum RivNodeType {

    doc("doc"),
    body("body"),
    title("title"),
    footnotes("footnotes"),
    footnote("footnote"),
    header("header"),
    footer("footer"),

    //行内文本
    text("text"),
    desc("desc"),
    heading("heading"),
    //使用span的对象
    span("span"),
    footnoteLabel("footnoteLabel"),
    inlineWebLink("inlineWebLink"),
    inlineEquation("inlineEquation"),
    inlineNoteLink("inlineNoteLink"),

    //插入的文件
    image("image"),
    imageGrid("imageGrid"),
    video("video"),
    audio("audio"),
    file("file"),

    //todoList类型
    todoList("todoList"),
    //列表
    bulletedList("bulletedList"),
    numberList("numberList"),

    li("li"),

    //表格
    table("table"),
    tcaption("tcaption"),
    tr("tr"),
    td("td"),
    /**
     * Here the string differs from the constant name: name() gives "tcol" but getValue and
     * toString give "col". valueOf("col") therefore fails, and matching a document string needs
     * getValue.
     */
    tcol("col"),
    /**
     * caption is separate from tcaption and has its own string.
     */
    caption("caption"),

    grid("grid"),
    gridItem("gridItem"),
    //分割线
    hr("hr"),
    quote("quote"),

    //代码块
    code("code"),
    //标注块
    callout("callout"),
    //单独一个块的公式
    blockEquation("blockEquation"),
    blockNoteLink("blockNoteLink"),
    blockWebLink("blockWebLink"),
    embed("embed"),
    embedPdf("embedPdf");

    private final String value;
    RivNodeType(String _value){
        value = _value;
    }

    /**
     * Each call builds a new array that holds the constants in declaration order.
     */
    public static RivNodeType[] allTypes(){
        return new RivNodeType[]{
                doc, body, title, footnotes, footnote, header, footer, text, desc, heading,
                span, footnoteLabel, inlineWebLink, inlineEquation, inlineNoteLink, image,
                imageGrid, video, audio, file, todoList, bulletedList, numberList, li,
                table, tcaption, tr, td, tcol, caption, grid, gridItem, hr, quote, code, callout,
                blockEquation, blockNoteLink, blockWebLink, embed, embedPdf
        };
    }

    public String getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        // Because toString returns the document string, concatenating tcol gives "col".
        return value;
    }
}
