/*
 * Immutable, serializable playlist entry holding a title, a subtitle, an int image, a Fragment
 * subclass and one of the four Type kinds. Each field is public and final and is set once by the
 * constructor.
 */
package com.ixvibex.mynuxeacademy.bo;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public final class PlayListItem implements Serializable {

    public enum Type {
        Default,
        Quiz,
        QuizNotAvailable,
        QuizAlreadyPlayed,
    }

    public final String title;
    public final String subTitle;
    public final int image;
    /**
     * Holds the class itself, not an instance of it; Class is Serializable, so the whole item can
     * still be serialized.
     */
    public final Class<? extends Fragment> fragmentClass;
    public final Type type;

    public PlayListItem(String title, String subTitle, int image, Class<? extends Fragment> fragmentClass, Type type) {
        this.title = title;
        this.subTitle = subTitle;
        this.image = image;
        this.fragmentClass = fragmentClass;
        this.type = type;
    }

}
