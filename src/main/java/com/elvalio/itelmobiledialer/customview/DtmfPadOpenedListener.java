package com.elvalio.itelmobiledialer.customview;

public interface DtmfPadOpenedListener {
    void onDtmfPadOpened();
}
