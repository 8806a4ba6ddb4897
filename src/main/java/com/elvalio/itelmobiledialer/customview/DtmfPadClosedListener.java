package com.elvalio.itelmobiledialer.customview;

public interface DtmfPadClosedListener {
    void onDtmfPadClosed();
}
