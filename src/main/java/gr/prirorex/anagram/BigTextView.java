/*
 * A view that draws a string wrapped across lines and shrinks the font until the wrapped text fits
 * the view's box. The setters record the text, size and alignment. setText and setTextSize clear
 * the stored box, so the next draw measures the real view and fits the text again. fitTextSize
 * drives layoutLines, which fills the shared lines list and textTop, and onDraw only paints those
 * lines, so nothing is drawn until a fit has run.
 */
package gr.prirorex.anagram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BigTextView extends View 
{
  /**
   * Starting font size in pixels for fitting; the fitted size may be smaller.
   */
  private int textSize=0;
  private String text="";
  private int viewWidth=0, viewHeight=0;
  private Paint paint=new Paint();
  /**
   * Lines from the last layoutLines call; it stays null until the first fit, and while it is null
   * onDraw draws nothing.
   */
  private ArrayList<String> lines=null;  
  private int  textColor=0xFF000000;
  /**
   * Baseline of the first line, equal to minus the font ascent, so the tops of the glyphs start at
   * y=0.
   */
  private int textTop=0;
  /**
   * When false, any line that does not reach the end of the text fails the layout, so the text
   * must fit on one line.
   */
  boolean allowOverflow=true;
  private boolean horizontalCenter=false;
  private Rect text_bounds=new Rect();
  
  private boolean verticalCenter=false;
  
  public BigTextView(Context context) {
      super(context);
  }
          
  public BigTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public void setHorizontalCenter(boolean value) 
  {
    horizontalCenter=value;
  }

  public void setText(String _text)
  {
    text=_text;
    viewWidth=viewHeight=0;
    invalidate();
  }
  
  public void setTextColor(int color)
  {
    // The colour reaches the paint only inside fitTextSize, so it takes effect at the next fit.
    textColor=color;
  }
  
  public void setTextSize(int value)
  {
    textSize=value;
    viewWidth=viewHeight=0;
  }

  public void setBold()
  {	  
     paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));	  
  }
  
  /**
   * Fits the text at once for the given box; onDraw then skips its own sizing because viewWidth is
   * no longer zero.
   */
  public void setSize(int width, int height)
  {
    viewWidth=width;
    viewHeight=height;
    fitTextSize();
  }
  
  public void centerVertically()
  {
    verticalCenter=true;
  }
  
  /**
   * Tries sizes from textSize downward, one pixel at a time, until layoutLines succeeds; the paint
   * keeps the last size tried, and onDraw draws with it.
   */
  private void fitTextSize()
  {
     if( viewWidth<=0 || viewHeight<=0 )
      return;
    
    paint.setColor(textColor);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setAntiAlias(true);
         
    int _textSize=textSize;
    while( true )
    {
      if( layoutLines(_textSize) )
        break;
      if( _textSize > 1 )
      {
        _textSize--;
        continue;
      }
      
      _textSize = (int)(_textSize * 0.80f);     
    }
  }
  
  /**
   * Greedy word wrap at the given size. For "hello world", where only "hello wo" fits, the space
   * at index 5 becomes the break point and the scan stops at index 8. The first line is "hello",
   * without its trailing space; the next line starts at 6 and takes "world" whole. Returns false
   * when the lines would pass viewHeight.
   */
  public boolean layoutLines(int textSize)
  {
    paint.setTextSize(textSize);
    
    lines=new ArrayList<String>();
    
    Paint.FontMetricsInt  metrics=paint.getFontMetricsInt();
    
    textTop=0;
    
    // Characters after which a line may break.
    final String breakWhitespace="\r\n ,.?;";

    int textLen=text.length();
    if( textLen==0 )
       return true;
    
    int dy=-metrics.ascent+metrics.descent;
    
    textTop=-metrics.ascent;
    
    int y=0;
    int start=0;
    int end;
    while(true)
    {
       // Height is checked before the line is laid out, so a line whose bottom would pass
       // viewHeight fails the whole size.
       y += dy;

       if( y > viewHeight )
         return false;

       // Index of the last break character seen on this line; if it stays 0, the line has no
       // usable break and the loop ends below.
       int lastbreak=0;
	   for(end=start;end<textLen;end++)
	   {
	   	  char ch=text.charAt(end);
	   	  if( breakWhitespace.indexOf(ch) >= 0 )
	   	    lastbreak = end;
	   	  
	   	  // Measures the prefix up to and including this character; the scan stops at the first
	   	  // character that overflows, leaving end pointing at it.
	   	  if( paint.measureText(text,start,end+1) > viewWidth )
	   	     break;
	   }

	   if( end!=textLen && !allowOverflow)
	   	   return false;
	   
	   // The rest of the text fits, so this line takes everything left.
	   if( end==textLen )
	      lastbreak=textLen-1;
	      
	   if( lastbreak <= 0 )
	      break;
	   
	   int subEnd=lastbreak;
	   // Drops a trailing space from the line; start still moves past it below.
	   if( text.charAt(subEnd)==' ')
	     subEnd--;
	     
	   if( start<textLen )
	   {
	  	 if( text.charAt(start)==' ')
	  	 {
	  		start++; // example "hello / world"
	  	 }
	   }

	   if( subEnd+1-start > 0 )
	     lines.add( text.substring(start,subEnd+1) );
	   if( end==textLen )
	      return true;
	   start = lastbreak + 1;
    }
	   
	// Reached only when no break point was found: an unbroken run that stops short of the end
	// fails, and any remainder is added whole.
	if( end < textLen )
	   return false;
	if( start<textLen )
	   lines.add(text.substring(start));
		   
    return true;
  }
  
  @Override
  protected void onDraw(Canvas canvas) 
  {
    super.onDraw(canvas);

    // Sizing waits for the first draw after a reset, when getWidth and getHeight hold the laid-out
    // size.
    if (viewWidth==0)
    {
      viewWidth=getWidth();
      viewHeight=getHeight();
      fitTextSize();
    }
    if( lines==null )
      return;
    
    int y=textTop;
    if (verticalCenter) 
    {
      // Block height is the line count times the line spacing; three 40 px lines in a 200 px view
      // start 40 px lower.
      int height=(int)(lines.size()*(paint.descent()-paint.ascent()));
      y+=(viewHeight-height)/2;
    }
    for(int lineno=0;lineno<lines.size();lineno++)
    {  	
      int x=0;
      if( horizontalCenter )
      {
         paint.getTextBounds(lines.get(lineno),0,lines.get(lineno).length(),text_bounds);
         // Centres on the width of the glyph bounds, not on the advance width.
         x=(viewWidth-text_bounds.width())/2;
      }      
      canvas.drawText(lines.get(lineno),x,y, paint);      
      y+= (paint.descent()-paint.ascent());    
    }
  }
}
