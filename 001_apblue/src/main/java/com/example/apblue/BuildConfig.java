package com.example.apblue;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
