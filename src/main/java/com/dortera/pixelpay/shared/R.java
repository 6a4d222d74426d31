package com.dortera.pixelpay.shared;

public final class R {
        private R(){}
}
