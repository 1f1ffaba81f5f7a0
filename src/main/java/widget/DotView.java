/*
 * ImageView drawn as a colored dot: an oval ShapeDrawable in the given color as its background,
 * raised with an elevation of 4 density units.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageView;

public class DotView extends ImageView {

    int dotSize;

    public DotView(Context context, int color) {
        super(context);

        float scale = getResources().getDisplayMetrics().density;
        // 3.5 dp converted to pixels and truncated: density 2.0 gives 7, density 3.0 gives 10.
        this.dotSize = (int) (3.5f * scale);

        OvalShape ovalShape = new OvalShape();
        ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
        setElevation(4 * scale);

        shapeDrawable.getPaint().setColor(color);
        this.setBackground(shapeDrawable);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
