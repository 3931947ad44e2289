/*
 * A package-private list of rivDoc node types known only by constant name, with no document string
 * attached, so tcol's name is just "tcol".
 */
package com.dranozo.note.sys;

/**
 * rivDoc内容所有类型
 */
enum RivNodeType {
    doc, body, title, footnotes, footnote, header, footer, text, desc, heading,
    span, footnoteLabel, inlineWebLink, inlineEquation, inlineNoteLink, image,
    imageGrid, video, audio, file, todoList, bulletedList, numberList, li,
    table, tr, td, tcol, tcaption, grid, gridItem, hr, quote, code, callout,
    blockEquation, blockNoteLink, blockWebLink, embed, embedPdf;

    /**
     * This returns a new array in declaration order. Unlike the entity RivNodeType, it has no
     * caption constant, and tcaption comes after tcol.
     */
    public static RivNodeType[] allTypes(){
        return new RivNodeType[]{
                doc, body, title, footnotes, footnote, header, footer, text, desc, heading,
                span, footnoteLabel, inlineWebLink, inlineEquation, inlineNoteLink, image,
                imageGrid, video, audio, file, todoList, bulletedList, numberList, li,
                table, tr, td, tcol, tcaption, grid, gridItem, hr, quote, code, callout,
                blockEquation, blockNoteLink, blockWebLink, embed, embedPdf
        };
    }
}
