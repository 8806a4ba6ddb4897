package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

/**
 * A drawer that opens upwards: the handle (id handle) sits on top of the content (id content),
 * both stacked from the bottom edge. The content is hidden while closed; tapping the handle
 * opens or closes it.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    private View handle;
    private View content;
    private boolean opened;
    private DtmfPadOpenedListener openedListener;
    private DtmfPadClosedListener closedListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.handle = findViewById(R.id.handle);
        this.content = findViewById(R.id.content);
        if (this.handle == null || this.content == null) {
            throw new IllegalArgumentException("MultiDirectionSlidingDrawer needs children with ids handle and content");
        }
        this.handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        this.content.setVisibility(GONE);
    }

    public void setOnDtmfPadOpenedListener(DtmfPadOpenedListener listener) {
        this.openedListener = listener;
    }

    public void setOnDtmfPadClosedListener(DtmfPadClosedListener listener) {
        this.closedListener = listener;
    }

    public void open() {
        if (this.opened) {
            return;
        }
        this.opened = true;
        this.content.setVisibility(VISIBLE);
        if (this.openedListener != null) {
            this.openedListener.onDtmfPadOpened();
        }
    }

    public void close() {
        if (!this.opened) {
            return;
        }
        this.opened = false;
        this.content.setVisibility(GONE);
        if (this.closedListener != null) {
            this.closedListener.onDtmfPadClosed();
        }
    }

    public void toggle() {
        if (this.opened) {
            close();
        } else {
            open();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(this.handle, widthMeasureSpec, heightMeasureSpec);
        int width = this.handle.getMeasuredWidth();
        int height = this.handle.getMeasuredHeight();
        if (this.content.getVisibility() != GONE) {
            LayoutParams lp = this.content.getLayoutParams();
            this.content.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, height, lp.height));
            width = Math.max(width, this.content.getMeasuredWidth());
            height += this.content.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int bottom = b - t;
        if (this.content.getVisibility() != GONE) {
            int contentWidth = this.content.getMeasuredWidth();
            int contentLeft = (width - contentWidth) / 2;
            this.content.layout(contentLeft, bottom - this.content.getMeasuredHeight(), contentLeft + contentWidth, bottom);
            bottom -= this.content.getMeasuredHeight();
        }
        int handleWidth = this.handle.getMeasuredWidth();
        int handleLeft = (width - handleWidth) / 2;
        this.handle.layout(handleLeft, bottom - this.handle.getMeasuredHeight(), handleLeft + handleWidth, bottom);
    }
}
