package com.tallara.online.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;

/**
 * Operations that can be used directly on EL
 *
 */
public final class WebElUtils {

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(WebElUtils.class);

    /**
     * Hidden constructor
     */
    private WebElUtils() {
    }


    /**
     * Translates single elements from Enum
     *
     * @param prefix Enum message prefix
     * @param obj Enum
     * @return translated elements
     */
    public static <T extends Enum<T>> String translateEnum(String prefix, T obj) {
        // Key form is prefix.EnumClass.CONSTANT, e.g. "label.LogoType.WEB". A missing key throws
        // MissingResourceException, and a null obj looks up "prefix.null".
        return WebUtils.getResourceBundle().getString(prefix + "." + getEnumKey(obj));
    }

    /**
     * Returns Enum key in form &lt;class&gt;.&lt;value&gt;
     *
     * @param obj single Enum object
     * @return Enum key
     */
    public static <T extends Enum<T>> String getEnumKey(Enum<T> obj) {
        if (obj == null) {
            return null;
        }
        // getDeclaringClass keeps the enum's own name even for constants that have class bodies.
        return obj.getDeclaringClass().getSimpleName() + "." + obj.name();
    }

    /**
     * Translates elements of Enum
     *
     * @param prefix Enum message prefix
     * @param className class name for enumeration
     * @return SelectItem list of all elements of enumeration
     */
    public static <T extends Enum<T>> List<SelectItem> enumerate(String prefix, String className) {
        // T cannot be inferred from a class name, so the strategy is created unchecked.
        return enumerateWithStrategy(prefix, className, new DefaultEnumRenderStrategy<T>());
    }

    /**
     * Translates elements of Enum using the given render strategy
     *
     * @param prefix Enum message prefix
     * @param className class name for enumeration
     * @param strategy render strategy
     * @return SelectItem list of all elements of enumeration
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Enum<T>> List<SelectItem> enumerateWithStrategy(
            String prefix, String className, EnumRenderStrategy<T> strategy) {
        List<SelectItem> ret = new ArrayList<SelectItem>();

        try {
            // className must be fully qualified. Any failure is logged, and the items already
            // added are still returned.
            Class enumClass = Class.forName(className);

            Method m = enumClass.getMethod("values");
            // values() is static, so no target instance is needed.
            Enum[] all = (Enum[]) m.invoke(null, (Object[]) null);
            for (Enum a : all) {
                if (strategy.isHidden((T) a)) {
                    continue;
                }

                String name = strategy.getLabel(prefix, (T) a);
                // The item value is the enum constant itself, and its label is produced by the
                // strategy.
                ret.add(new SelectItem(a, name, null, strategy.isDisabled((T) a)));
            }
        } catch (Exception ex) {
            logger.error("Could not enumerate given object: " + className, ex);
        }

        return ret;
    }
}
