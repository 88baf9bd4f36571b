// Stand-in for AppIntro 6's SliderPagerBuilder (the library is not served here); only the members
// that WelcomeActivity calls.
package com.github.appintro.model;

/**
 * Keeps only five slide fields. AppIntro 6's builder also sets others, such as text colors, which
 * this stub lacks.
 */
public class SliderPagerBuilder {
    private CharSequence title;
    private CharSequence description;
    private int imageDrawable;
    private int backgroundColor;
    private int titleTypefaceFontRes;

    public SliderPagerBuilder title(CharSequence title) {
        this.title = title;
        return this;
    }

    public SliderPagerBuilder description(CharSequence description) {
        this.description = description;
        return this;
    }

    public SliderPagerBuilder imageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
        return this;
    }

    public SliderPagerBuilder backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public SliderPagerBuilder titleTypefaceFontRes(int titleTypefaceFontRes) {
        this.titleTypefaceFontRes = titleTypefaceFontRes;
        return this;
    }

    public SliderPage build() {
        SliderPage page = new SliderPage();
        page.title = title;
        page.description = description;
        page.imageDrawable = imageDrawable;
        page.backgroundColor = backgroundColor;
        page.titleTypefaceFontRes = titleTypefaceFontRes;
        return page;
    }
}
