package com.talvovel.customtab.helper.android;

public final class R {
}
