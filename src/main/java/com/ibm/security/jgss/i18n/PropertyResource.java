package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from a property bundle of this package: the general messages and
 * the exception messages. A key the bundle does not hold is its own message.
 */
public class PropertyResource implements I18NResource {

    private static final PropertyResource general = new PropertyResource("general");
    private static final PropertyResource exceptions = new PropertyResource("exceptions");

    private final ResourceBundle bundle;

    private PropertyResource(String name) {
        bundle = ResourceBundle.getBundle(PropertyResource.class.getPackageName() + "." + name);
    }

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public static PropertyResource getExceptionInstance() {
        return exceptions;
    }

    @Override
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
