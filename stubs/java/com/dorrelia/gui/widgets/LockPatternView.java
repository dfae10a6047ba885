// Stand-in for the repackaged pattern-lock library's LockPatternView: a 3x3 grid of dots that
// turns a touch drag into a list of cells and reports it to its listener.
package com.dorrelia.gui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {
    public static final class Cell {
        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener extends com.dorrelia.gui.widgets.OnPatternListener {
    }

    private static final Cell[] CELLS = new Cell[9];

    static {
        for (int i = 0; i < 9; i++) {
            CELLS[i] = new Cell(i / 3, i % 3);
        }
    }

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternListener listener;
    private boolean wrong;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(com.dorrelia.gui.widgets.DisplayMode mode) {
        showWrong(mode == com.dorrelia.gui.widgets.DisplayMode.Wrong);
    }

    public void setDisplayMode(DisplayMode mode) {
        showWrong(mode == DisplayMode.Wrong);
    }

    public void setPatternState(PatternState state) {
        showWrong(state == PatternState.Wrong);
    }

    /**
     * This calls the listener's onPatternCleared, while the library's clearPattern only resets the
     * grid and does not notify the listener.
     */
    public void clearPattern() {
        pattern.clear();
        drawing = false;
        showWrong(false);
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    private void showWrong(boolean wrong) {
        this.wrong = wrong;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int column) {
        return (getWidth() - 3 * cellSize()) / 2 + (column + 0.5f) * cellSize();
    }

    private float centerY(int row) {
        return (getHeight() - 3 * cellSize()) / 2 + (row + 0.5f) * cellSize();
    }

    private Cell hit(float x, float y) {
        for (Cell cell : CELLS) {
            if (Math.hypot(x - centerX(cell.column), y - centerY(cell.row)) < cellSize() * 0.35f) {
                return cell;
            }
        }
        return null;
    }

    private void add(Cell cell) {
        if (pattern.contains(cell)) {
            return;
        }
        if (!pattern.isEmpty()) {
            // A straight line over a middle dot (e.g. from one corner to the next) takes it too.
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row;
            int dc = cell.column - last.column;
            Cell middle = CELLS[(last.row + dr / 2) * 3 + last.column + dc / 2];
            if (dr % 2 == 0 && dc % 2 == 0 && !pattern.contains(middle)) {
                pattern.add(middle);
            }
        } else if (listener != null) {
            listener.onPatternStarted();
        }
        // No haptic feedback is given here for a newly added cell, unlike the library's view,
        // which gives it by default.
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                wrong = false;
                drawing = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    track(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                track(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                track(event.getX(), event.getY());
                drawing = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<Cell>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void track(float x, float y) {
        touchX = x;
        touchY = y;
        Cell cell = hit(x, y);
        if (cell != null && drawing) {
            add(cell);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = wrong ? Color.rgb(229, 57, 53) : Color.rgb(99, 173, 245);
        float size = cellSize();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 12);
        paint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
        }
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, paint);
        }
        for (Cell cell : CELLS) {
            boolean used = pattern.contains(cell);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(used ? color : Color.GRAY);
            canvas.drawCircle(centerX(cell.column), centerY(cell.row), size / (used ? 7 : 10), paint);
        }
    }
}
