/*
 * Draws a round talk button: a ring whose colour and thickness show the channel lock state and any
 * pending lock request, with a white label from string resources in the middle. Callers push state
 * through the two setters, and each setter requests a redraw so onDraw repaints with the new
 * values.
 */
package com.nordador.twoway.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.RequestState;
import com.nordador.twoway.androidvk.R;

public class TalkButton extends View {

    /**
     * One Paint is reused for the ring and the label, so each draw resets stroke width, colour and
     * style before using it.
     */
    private Paint paint = new Paint();
    private LockState channelLockState;
    private RequestState lockRequestState;

    public TalkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = canvas.getClipBounds();
        // Integer halves of the clip bounds, so the smaller side wins. For a 300x500 clip the
        // radius is 150, then 120 after scaling.
        float radius = (rect.width() / 2 < rect.height() / 2) ? rect.width() / 2 : rect.height() / 2;
        radius = radius * 0.8F;

        paint.setStrokeWidth(25);
        // Lock state is checked before the request state, so an acquired or foreign lock hides a
        // pending request. Null states fall through to the thin white ring.
        if(channelLockState == LockState.LOCK_ACQUIRED){
            paint.setColor(Color.GREEN);
        } else if(channelLockState == LockState.LOCKED_BY_OTHER){
            paint.setColor(Color.RED);
        } else if(lockRequestState == RequestState.REQUESTED){
            paint.setStrokeWidth(25);
            paint.setColor(Color.LTGRAY);
        } else {
            paint.setStrokeWidth(5);
            paint.setColor(Color.WHITE);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(rect.centerX(), rect.centerY(), radius, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(180);
        // Moves the baseline down by half the text size to roughly centre the label. A centre of
        // 250 gives a baseline at 340.
        float centerY = rect.centerY() + paint.getTextSize() / 2;
        canvas.drawText(getContext().getText(R.string.talk_button_text).toString(), rect.centerX(), centerY, paint);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Invalidating schedules onDraw so the ring colour follows the new lock state.
     */
    public void setChannelLockState(LockState channelLockState){
        this.channelLockState = channelLockState;
        invalidate();
    }

    public void setLockRequestState(RequestState state){
        this.lockRequestState = state;
        invalidate();
    }
}
