package org.codepond.wizardroid.persistence;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for WizarDroid's wizard context: the values of the {@link ContextVariable} fields,
 * kept by field name. A step's fields are stored when it is left and loaded into the next step
 * (and into the wizard fragment) before it is shown.
 */
public class ContextManager {

    private final Map<String, Object> mValues = new HashMap<>();

    /** Stores the annotated fields of the given step or fragment. */
    public void persistStepContext(Object holder) {
        for (Field field : contextFields(holder)) {
            try {
                mValues.put(field.getName(), field.get(holder));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets the annotated fields of the given step or fragment from the stored values. */
    public void loadStepContext(Object holder) {
        for (Field field : contextFields(holder)) {
            if (mValues.containsKey(field.getName())) {
                Object value = mValues.get(field.getName());
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.set(holder, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Iterable<Field> contextFields(Object holder) {
        Map<String, Field> fields = new HashMap<>();
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(ContextVariable.class) && !fields.containsKey(field.getName())) {
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
        }
        return fields.values();
    }
}
