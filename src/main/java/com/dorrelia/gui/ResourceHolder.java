/*
 * Holds one shared instance of each resource class from the app's resource package, created in the
 * static initializer when ResourceHolder is first used. Other code reads resource ids through
 * these fields, for example layoutHolder.activity_splash for the splash layout,
 * idHolder.profile_edit for the edit icon and drawableHolder.my_checkbox_checked for the
 * active-profile checkbox. Java runs a class's static initializer once, under the
 * class-initialization lock, so every caller sees the same fully built instances.
 */
package com.dorrelia.gui;

import com.dorrelia.xnmvpntrial.AnimResources;
import com.dorrelia.xnmvpntrial.StringResources;
import com.dorrelia.xnmvpntrial.AttrResources;
import com.dorrelia.xnmvpntrial.ColorResources;
import com.dorrelia.xnmvpntrial.DimenResources;
import com.dorrelia.xnmvpntrial.DrawableResources;
import com.dorrelia.xnmvpntrial.IdResources;
import com.dorrelia.xnmvpntrial.LayoutResources;
import com.dorrelia.xnmvpntrial.MenuResources;
import com.dorrelia.xnmvpntrial.MiscResources;
import com.dorrelia.xnmvpntrial.StyleResources;
import com.dorrelia.xnmvpntrial.SwitchResources;

public final class ResourceHolder
{
    public static final AttrResources attrHolder;
    public static final IdResources idHolder;
    public static final LayoutResources layoutHolder;
    public static final AnimResources animHolder;
    public static final ColorResources colorHolder;
    public static final MenuResources menuHolder;
    public static final DimenResources dimenHolder;
    public static final DrawableResources drawableHolder;
    public static final StringResources stringHolder;
    public static final StyleResources styleHolder;
    public static final MiscResources miscHolder;
    public static final SwitchResources switchHolder;

    /**
     * The fields are final, so each is assigned exactly once here and cannot be replaced later.
     */
    static
    {
        attrHolder = new AttrResources();
        idHolder = new IdResources();
        layoutHolder = new LayoutResources();
        animHolder = new AnimResources();
        colorHolder = new ColorResources();
        menuHolder = new MenuResources();
        dimenHolder = new DimenResources();
        drawableHolder = new DrawableResources();
        stringHolder = new StringResources();
        styleHolder = new StyleResources();
        miscHolder = new MiscResources();
        switchHolder = new SwitchResources();
    }
}
