package com.dalretix.core;

public final class R {
    private R() {}
}
