/*
 * Gives subclasses a public shallow clone(); because Entity is Cloneable, the AssertionError path
 * never runs.
 */
package com.dranozo.note.entity;

/**
 * 实体基类：Note、Tag 与历史记录共用，提供不抛出受检异常的浅拷贝。
 */
public abstract class Entity implements Cloneable {

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
