package com.solsadex.simplelog;

public final class R {
}
