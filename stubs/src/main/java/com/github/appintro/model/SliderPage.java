// Stand-in: the AppIntro 6 library (com.github.appintro) is not served here (only the old
// com.github.paolorotolo:appintro 4.1.0 is, built on the support library). Only what WelcomeActivity
// calls: the slide's fields, set through SliderPagerBuilder.
package com.github.appintro.model;

public class SliderPage {
    public CharSequence title;
    public CharSequence description;
    public int imageDrawable;
    public int backgroundColor;
    public int titleTypefaceFontRes;
}
