/*
 * Static helpers that find the TextInputLayout around an EditText and set its error text or its
 * default and focused text colours. Both setters go through the lookup. setColor writes private
 * library fields by reflection and swallows any failure.
 */
package com.quavaren.wallaby.util;

import android.content.res.ColorStateList;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

/**
 * Helper class for accessing TextInputLayout. If library updates, code may need updating accordingly.
 */
public class TextInputLayoutHelper {
    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private TextInputLayoutHelper() {
        throw new RuntimeException("no instantiation");
    }

    public static TextInputLayout getTextInputLayout(@NonNull EditText self) {
        ViewParent parentViewGroup = self.getParent();
        TextInputLayout obtainedLayout;
        if (parentViewGroup instanceof TextInputLayout) {
            obtainedLayout = (TextInputLayout) parentViewGroup;
        } else if (parentViewGroup != null && parentViewGroup.getParent() instanceof TextInputLayout) {
            obtainedLayout = (TextInputLayout) parentViewGroup.getParent();
        } else {
            obtainedLayout = null;
        }
        return obtainedLayout;
    }

    public static void setError(@NonNull EditText self, @SuppressWarnings("SameParameterValue") CharSequence error) {
        TextInputLayout obtainedLayout = getTextInputLayout(self);
        if (obtainedLayout != null) {
            obtainedLayout.setError(error);
        }
    }

    public static void setColor(EditText text, int color) {
        // inputLayout may be null. Field.set on a null instance throws NullPointerException, which
        // the catch below absorbs, so nothing changes.
        TextInputLayout inputLayout = getTextInputLayout(text);

        try {
            Field defaultTextColorField = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            defaultTextColorField.setAccessible(true);
            // A one-entry ColorStateList that holds only the given color.
            defaultTextColorField.set(inputLayout, new ColorStateList(new int[][]{{0}}, new int[]{color}));

            Field focusedTextColorField = TextInputLayout.class.getDeclaredField("mFocusedTextColor");
            focusedTextColorField.setAccessible(true);
            focusedTextColorField.set(inputLayout, new ColorStateList(new int[][]{{0}}, new int[]{color}));
        } catch (Exception e) {
            // something may have changed in library
        }
    }
}
