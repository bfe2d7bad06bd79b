/*
 * Draws one data set on a custom view in one of three forms: a donut for kind 1, a line chart for
 * kind 2, and stacked bars with optional overlay lines for any other kind. The constructor fixes
 * the labels, the values (indexed as series then column) and the privacy flag, and builds a spoken
 * summary from them. Each draw stores the plot geometry that the touch handler later reuses to map
 * a tap to a column. A tap either passes the chosen index to the Pick callback or opens a dialog
 * listing that column's values.
 */
package es.miberex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.text.NumberFormat;
import java.util.Locale;

final class MobileChart extends View {
    /**
     * Receives the index of the tapped column or slice; when a Pick is supplied, it replaces the
     * built-in details dialog.
     */
    interface Pick { void choose(int index); }
    /**
     * Series s is painted with COLORS[s % 8], so a ninth series reuses the first colour.
     */
    static final int[] COLORS={0xFF28B68C,0xFF8DB8A7,0xFFBEAA76,0xFF6DA9D1,0xFF849B74,0xFFA18AB2,0xFF6F9A95,0xFF8C9099
    };
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final int kind; private final String[] labels,series; private final double[][] values;
    /**
     * Series at or past overlayFrom are left out of the bar stack and drawn as lines on top of it;
     * the default stacks every series. A NaN average means no dashed reference line is drawn.
     */
    int overlayFrom=Integer.MAX_VALUE; double average=Double.NaN;
    // Plot geometry from the last draw, used to map touches to columns.
    private float left=45.0F,areaWidth;
    private final boolean hidden; private final Pick pick;
    /**
     * Swaps a few fixed light-theme colours for the activity's theme colours, and only when the
     * view sits in an EntryActivity with darkTheme on; every other colour is returned unchanged.
     */
    int themeColour(int c){ if(!(getContext() instanceof EntryActivity)) return c; EntryActivity a=(EntryActivity)getContext(); if(!a.darkTheme) return c; if(c==0xFF22342A) return a.INK; if(c==0xFF697563||c==0xFF7C877D)return a.MUTED; if(c==0xFFE5EAE4)return a.BORDER; return c;}
    MobileChart(Context context,int kind,String[] labels,double[][] values,String[] series,boolean hidden,Pick pick){
        super(context);this.kind=kind;this.labels=labels;this.values=values;this.series=series;this.hidden=hidden;this.pick=pick;
        setMinimumHeight(dp(kind==1?230:210));
        setFocusable(true);
        setClickable(true);
        // This dialog opens through performClick, for example from an accessibility action,
        // because onTouchEvent consumes taps without calling it.
        setOnClickListener(v->{ if(!hidden && labels.length>0) new AlertDialog.Builder(getContext()).setTitle("Datos del gráfico").setMessage(getContentDescription()).setPositiveButton("Cerrar",null).show(); });
        StringBuilder description=new StringBuilder(kind==1?"Distribución. ":"Gráfico. ");
        // When there are more value rows than series names, the last name is reused; non-finite
        // values are read as "Sin dato".
        for(int i=0;i<labels.length;i++){ description.append(labels[i]).append(": "); if(!hidden) for(int row=0;row<values.length;row++) description.append(series[Math.min(row,series.length-1)]).append(' ').append(Double.isFinite(values[row][i])?money(values[row][i]):"Sin dato").append(' '); }
        setContentDescription(hidden?"Importes ocultos":description.toString());
    }
    private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);} 
    private String money(double value){return NumberFormat.getCurrencyInstance(new Locale("es","ES")).format(value);} 
    /**
     * Takes the full offered width, while the height resolves against the spec from 230dp for the
     * donut or 210dp otherwise.
     */
    @Override protected void onMeasure(int widthSpec,int heightSpec){setMeasuredDimension(MeasureSpec.getSize(widthSpec),resolveSize(dp(kind==1?230:210),heightSpec));}
    private void label(Canvas canvas,String text,float x,float y,int color,int sp,Paint.Align align){paint.setColor(themeColour(color));paint.setTextSize(dp(sp)*getResources().getConfiguration().fontScale);paint.setTextAlign(align);paint.setStyle(Paint.Style.FILL);canvas.drawText(text,x,y,paint);} 
    @Override protected void onDraw(Canvas c){super.onDraw(c); if(hidden){label(c,"Gráfico oculto por privacidad",getWidth()/2f,getHeight()/2f,0xFF697563,14,Paint.Align.CENTER);return;} if(labels.length==0){label(c,"Aún no hay datos",getWidth()/2f,getHeight()/2f,0xFF697563,14,Paint.Align.CENTER);return;} if(kind==1){donut(c);return;}
        left=dp(46);float top=dp(24),bottom=getHeight()-dp(34);areaWidth=getWidth()-left-dp(12); double max=0;
        // The scale top is the largest stacked total or overlay or line point, or the average,
        // plus 12% headroom. With stacks summing to 100, max becomes 112; all-zero data uses 1 so
        // the divisions below stay finite.
        for(int i=0;i<labels.length;i++){double sum=0;for(int s=0;s<values.length;s++){ if(kind==2||s>=overlayFrom){if(Double.isFinite(values[s][i]))max=Math.max(max,Math.max(0,values[s][i]));} else sum+=Math.max(0,values[s][i]);}if(kind!=2)max=Math.max(max,sum);} if(Double.isFinite(average))max=Math.max(max,average); if(max==0)max=1;max*=1.12;
        // Five gridlines at quarters of max; with max 112 they read 0, 28, 56, 84 and 112.
        for(int i=0;i<=4;i++){float y=bottom-(bottom-top)*i/4f;paint.setStyle(Paint.Style.STROKE);paint.setColor(themeColour(0xFFE5EAE4));paint.setStrokeWidth(dp(1));c.drawLine(left,y,getWidth()-dp(10),y,paint);label(c,compact(max*i/4),left-dp(5),y+dp(4),0xFF7C877D,10,Paint.Align.RIGHT);} float step=areaWidth/labels.length;
        // Line segments are skipped next to non-finite points, and dots appear only with fewer
        // than 40 labels. Bars are 58% of the column width and negative values are clamped to
        // zero.
        for(int i=0;i<labels.length;i++){float x=left+step*(i+.5f); if(kind==2){for(int s=0;s<values.length;s++){ if(!Double.isFinite(values[s][i]))continue;float y=bottom-(float)(values[s][i]/max)*(bottom-top);paint.setStyle(Paint.Style.STROKE);paint.setColor(COLORS[s%COLORS.length]);paint.setStrokeWidth(dp(s==0?2.5f:1.5f));if(i>0&&Double.isFinite(values[s][i-1]))c.drawLine(left+step*(i-.5f),bottom-(float)(values[s][i-1]/max)*(bottom-top),x,y,paint);if(labels.length<40){paint.setStyle(Paint.Style.FILL);c.drawCircle(left+step*(i+.5f),y,dp(2.5f),paint);}}}else{float previous=bottom;for(int s=0;s<Math.min(values.length,overlayFrom);s++){float h=(float)(Math.max(0,values[s][i])/max)*(bottom-top);paint.setStyle(Paint.Style.FILL);paint.setColor(COLORS[s%COLORS.length]);c.drawRoundRect(x-step*.29f,previous-h,x+step*.29f,previous,dp(3),dp(3),paint);previous-=h;}}
            // With 16 or more labels only every (n/8)th label is shown, so 40 labels show every
            // fifth one. Labels shaped yyyy-MM-dd are shortened to day/month.
            if(labels.length<16||i%Math.max(1,labels.length/8)==0){String text=labels[i].matches("\\d{4}-\\d{2}-\\d{2}")?labels[i].substring(8)+"/"+labels[i].substring(5,7):labels[i];label(c,text,x,getHeight()-dp(12),0xFF697563,10,Paint.Align.CENTER);} }
        // The dash effect is cleared afterwards so that later strokes on the shared paint are
        // solid.
        for(int s=overlayFrom;s<values.length;s++){paint.setStyle(Paint.Style.STROKE);paint.setColor(COLORS[s%COLORS.length]);paint.setStrokeWidth(dp(2));Path path=new Path();for(int i=0;i<labels.length;i++){float x=left+step*(i+.5f),y=bottom-(float)(values[s][i]/max)*(bottom-top);if(i==0)path.moveTo(x,y);else path.lineTo(x,y);}c.drawPath(path,paint);} if(Double.isFinite(average)){paint.setStyle(Paint.Style.STROKE);paint.setColor(themeColour(0xFF697563));paint.setStrokeWidth(dp(1));paint.setPathEffect(new DashPathEffect(new float[]{dp(4),dp(4)},0));float y=bottom-(float)(average/max)*(bottom-top);c.drawLine(left,y,getWidth()-dp(12),y,paint);paint.setPathEffect(null);} }
    /**
     * The es-ES locale gives a comma decimal, so 1500 becomes "1,5k" and 2500000 becomes "2,5M".
     */
    private String compact(double value){return value>=1_000_000?String.format(new Locale("es","ES"),"%.1fM",value/1_000_000):value>=1000?String.format(new Locale("es","ES"),"%.1fk",value/1000):String.format(new Locale("es","ES"),"%.0f",value);} 
    /**
     * Slices start at the top and run clockwise. Each arc is inset 1 degree at both ends to leave
     * a 2 degree gap, so slices under 2 degrees disappear. An all-zero total draws one grey ring.
     */
    private void donut(Canvas canvas){double sum=0;for(double v:values[0])sum+=Math.max(0,v);float size=Math.min(getWidth(),getHeight())-dp(50);float cx=getWidth()/2f,cy=getHeight()/2f;RectF r=new RectF(cx-size/2,cy-size/2,cx+size/2,cy+size/2);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(30));if(sum==0){paint.setColor(themeColour(0xFFE5EAE4));canvas.drawOval(r,paint);}else{float start=-90;for(int i=0;i<labels.length;i++){float sweep=(float)(Math.max(0,values[0][i])/sum*360);paint.setColor(COLORS[i%COLORS.length]);canvas.drawArc(r,start+1,Math.max(0,sweep-2),false,paint);start+=sweep;}}label(canvas,String.valueOf(labels.length),cx,cy,0xFF22342A,32,Paint.Align.CENTER);label(canvas,"grupos",cx,cy+dp(25),0xFF697563,12,Paint.Align.CENTER);} 
    /**
     * For the donut, the +450 shift turns the atan2 angle so that the top reads 0 and angles grow
     * clockwise, which matches the drawing order; a tap straight above the centre gives 0. For
     * bars, with areaWidth 300, six labels and a tap 130px right of left, the index is 2.6, which
     * truncates to 2. Before the first draw, areaWidth is 0 and Math.max avoids dividing by zero.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(event.getAction()==MotionEvent.ACTION_UP){int selected=0;if(kind==1){double total=0;for(double v:values[0])total+=Math.max(0,v);double angle=(Math.toDegrees(Math.atan2(event.getY()-getHeight()/2f,event.getX()-getWidth()/2f))+450)%360,start=0;for(selected=0;selected<labels.length;selected++){start+=total>0?Math.max(0,values[0][selected])/total*360:0;if(angle<start)break;}if(selected>=labels.length)selected=0;}else{selected=Math.min(labels.length-1,Math.max(0,(int)((event.getX()-left)/Math.max(1,areaWidth)*labels.length)));} if(labels.length>0&&!hidden){if(pick!=null){pick.choose(selected);return true;}StringBuilder text=new StringBuilder();for(int i=0;i<values.length;i++)text.append(series[Math.min(i,series.length-1)]).append(": ").append(Double.isFinite(values[i][selected])?money(values[i][selected]):"Sin dato").append('\n');if(kind==1){double sum=0;for(double v:values[0])sum+=Math.max(0,v);text.append(String.format(new Locale("es","ES"),"%.2f %% del total",sum>0?values[0][selected]/sum*100:0));}new AlertDialog.Builder(getContext()).setTitle(labels[selected]).setMessage(text.toString()).setPositiveButton("Aceptar",null).show();}}return true;} 
    @Override public boolean performClick(){return super.performClick();}
}
