/*
 * Default rendering for enum constants: labels come from WebElUtils.translateEnum with the given
 * prefix, and no value is ever disabled or hidden.
 */
package com.tallara.online.utils;

public class DefaultEnumRenderStrategy<T extends Enum<T>> implements EnumRenderStrategy<T> {

    @Override
    public String getLabel(String prefix, T value) {
        return WebElUtils.translateEnum(prefix, value);
    }

    @Override
    public boolean isDisabled(T value) {
        return false;
    }

    @Override
    public boolean isHidden(T value) {
        return false;
    }
}
