package com.mivorio.dev704580.app868486;

/**
 * Styleables read by the app's custom views (res/values/attrs.xml).
 */
public final class Attrs
{
    private Attrs()
    {
    }
    
    public static final class Styleable
    {
        /**
         * AspectRatioImageView's attributes, by index: 0 adjust (flags: 1 height, 2 width),
         * 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        
        private Styleable()
        {
        }
    }
}
