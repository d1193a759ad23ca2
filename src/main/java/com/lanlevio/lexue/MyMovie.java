/*
 * Holds one movie entry as a mutable bean: a name, an int count and two path strings, each set and
 * read through plain accessors with no checks, so a field stays null or zero until its setter
 * runs.
 */
package com.lanlevio.lexue;

public class MyMovie {

    private String movieName;
    private int num;
    private String moviePath;
    private String picPath;

    public String getMovieName() {
        return movieName;
    }

    public String getMoviePath() {
        return moviePath;
    }

    public int getNum() {
        return num;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setMoviePath(String moviePath) {
        this.moviePath = moviePath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    @Override
    public String toString() {
        // Builds a debug string that wraps each string field in single quotes; an unset string
        // field prints as null.
        return "MyMovie{" +
                "movieName='" + movieName + '\'' +
                ", num=" + num +
                ", moviePath='" + moviePath + '\'' +
                ", picPath='" + picPath + '\'' +
                '}';
    }
}
