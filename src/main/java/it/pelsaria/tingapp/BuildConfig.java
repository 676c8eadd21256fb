package it.pelsaria.tingapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
