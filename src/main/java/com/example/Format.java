/*
 * Holds one FontType.dat entry: the old font, its replacement font, a size factor and the 1-based
 * mapping group.
 */
package com.example;

class Format 
{
    String oldfont,newfont;
    double SizeFactor;
    int group;
    public Format (String oldFont,String newFont,double sizeFactor,int group)
    {
        oldfont=oldFont;
        newfont=newFont;
        SizeFactor=sizeFactor;
        this.group=group;
    }///Constructor

}///Format
