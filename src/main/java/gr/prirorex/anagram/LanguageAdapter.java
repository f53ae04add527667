/*
 * Lists languages as rows of an image and a label, each rowHeight pixels tall. addItem stores the
 * scaled bitmap and the label in parallel lists and adds the label to the adapter, so a row
 * position indexes both lists.
 */
package gr.prirorex.anagram;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class LanguageAdapter extends ArrayAdapter<String> 
{
  private final Activity activity;
  private ArrayList<String> labels;
  private ArrayList<Bitmap> bitmaps;
  private final int rowHeight;
  
  LanguageAdapter(Activity context,int rowHeight) 
  {
    super(context, R.layout.languages_row);
    this.activity = context;
    this.labels = new ArrayList<String>(); 
    this.bitmaps = new ArrayList<Bitmap>();
    this.rowHeight=rowHeight;
  }
  
  protected void addItem(String label,Bitmap bitmap)
  {
	// Scales the bitmap to rowHeight tall, keeping its aspect ratio: a 64x48 bitmap with rowHeight
	// 96 becomes 128x96.
	bitmap=Bitmap.createScaledBitmap(bitmap,bitmap.getWidth()*rowHeight/bitmap.getHeight(),rowHeight , false);
    labels.add(label);
    bitmaps.add(bitmap);
    super.add(label);
  }
  
  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    LayoutInflater inflater = activity.getLayoutInflater();
    // A new row is inflated on every call.
    View rowView = inflater.inflate(R.layout.languages_row, null, true);
    
  	BigTextView txt =  rowView.findViewById(R.id.rowlanguage);
  	// The label starts at 80% of the row height; setSize below fits it into the parent width minus
  	// rowHeight, leaving room for the image.
  	txt.setTextSize((int)(0.80 * rowHeight));
  	txt.setMinimumHeight(rowHeight);
  	
  	ImageView img =  rowView.findViewById(R.id.rowlanguageimage);
  		  	
    String txtTitle = labels.get(position);
    txtTitle="   "+txtTitle;
    txt.setText(txtTitle);
    img.setMinimumHeight(rowHeight);
    img.setMaxHeight(rowHeight);
    txt.setSize(parent.getWidth()-rowHeight,rowHeight);
    
    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    
    img.setImageBitmap(bitmaps.get(position));
    rowView.setMinimumHeight(rowHeight);
    return rowView;
  }
}
