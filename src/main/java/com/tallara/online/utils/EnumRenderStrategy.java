/*
 * Decides how each enum constant is shown: its label, and whether it is disabled or hidden.
 */
package com.tallara.online.utils;

public interface EnumRenderStrategy<T extends Enum<T>> {

    String getLabel(String labelPrefix, T value);

    boolean isDisabled(T value);

    boolean isHidden(T value);
}
