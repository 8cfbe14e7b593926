/*
 * ImageSlot records one image's grid cell, size and computed offset, and layoutItems positions up
 * to four slots inside a width by height area. It picks slots by their position value (0 to 3),
 * then writes xPosition and yPosition from the mode (0, 3, 5 or 6), whether the area is wider than
 * tall, and widgetFit. When horizontal, widgetFit shifts slots along y; otherwise it shifts them
 * along x. Any other mode value leaves every position unchanged.
 */
package unnamed;

public class ImageSlot {
   public int x, y;
   public int width, height;
   public int position;
   public int xPosition, yPosition;
   public Image image;
   public int col, row;
   
   /**
    * Leaves every field at zero and image null, so callers fill the fields in before layout.
    */
   public ImageSlot(){}
   
   public ImageSlot(Image image, int col, int row){
       this.image=image;
       this.col=col;
       this.row=row;
   }
   
   /**
    * Compares only the grid cell; size, position and image are ignored.
    */
   public boolean isAt(int col, int row){
       return this.col==col && this.row==row;
   }
   
   @Override
   public String toString(){
       return "Image:"+image+" X:"+x+" Y:"+y+" Width:"+width+
	   " Height:"+height+" XPosition:"+xPosition+" YPosition:"+yPosition+
	   " Col:"+col+" Row:"+row;
   }

   public static void layoutItems(ImageSlot[] images, int width, int height,
				   int widgetFit, int mode, boolean twoPerSlot){
       // The slot with position 0 must be present for modes 0, 3, 5 and 6, because image1 is
       // dereferenced without a null check.
       ImageSlot image1=null, image2=null, image3=null, image4=null;
       int offset=0;
       // A square area counts as vertical.
       boolean horizontal=width>height;
       for(int n=0; n<images.length; n++){
	   ImageSlot item=images[n];
	   // Null entries and positions outside 0 to 3 are skipped; if two slots share a position, the
	   // later one wins.
	   if(item==null) continue;
	   switch(item.position){
	   case 0: image1=item; break;
	   case 1: image2=item; break;
	   case 2: image3=item; break;
	   case 3: image4=item; break;
	   }
      }
      
      // Mode 3 anchors image1 to the bottom-right corner; for example, with a 200x100 horizontal
      // area, a 100x50 image1 and widgetFit 10, image1 lands at (100, 60).
      if(mode==3){
	  // Without two per slot, widgetFit is zeroed, so no shift is applied in this mode.
	  if(!twoPerSlot) widgetFit=0;
	  if(horizontal){
	      image1.xPosition=width-image1.width;
	      image1.yPosition=height-(image1.height-widgetFit);
	  } else {
	      image1.xPosition=width-(image1.width-widgetFit);
	      image1.yPosition=height-image1.height;
	  }
	  if(image2!=null){
	      if(horizontal){
		  image2.xPosition=0;
		  image2.yPosition=height-(image1.height-widgetFit);
	      } else {
		  image2.xPosition=-widgetFit;
		  image2.yPosition=height-image1.height;
	      }
	  }
	  if(image3!=null){
	      if(horizontal){
		  image3.xPosition=width-image1.width;
		  image3.yPosition=-widgetFit;
	      } else {
		  image3.xPosition=width-(image1.width-widgetFit);
		  image3.yPosition=0;
	      }
	  }
	  if(image4!=null){
	      if(horizontal){
		  image4.xPosition=0;
		  image4.yPosition=-widgetFit;
	      } else {
		  image4.xPosition=-widgetFit;
		  image4.yPosition=0;
	      }
	  }
      } else if(mode==0){
	  if(!twoPerSlot) widgetFit=0;
	  if(horizontal){
	      image1.xPosition=0;
	      image1.yPosition=-widgetFit;
	  } else {
	      image1.xPosition=-widgetFit;
	      image1.yPosition=0;
	  }
	  if(image2!=null){
	      if(horizontal){
		  image2.xPosition=image1.width;
		  image2.yPosition=-widgetFit;
	      } else {
		  image2.xPosition=image1.width-widgetFit;
		  image2.yPosition=0;
	      }
	  }
	  if(image3!=null){
	      if(horizontal){
		  image3.xPosition=0;
		  image3.yPosition=image1.height-widgetFit;
	      } else {
		  image3.xPosition=-widgetFit;
		  image3.yPosition=image1.height;
	      }
	  }
	  if(image4!=null){
	      if(horizontal){
		  image4.xPosition=image1.width;
		  image4.yPosition=image1.height-widgetFit;
	      } else {
		  image4.xPosition=image1.width-widgetFit;
		  image4.yPosition=image1.height;
	      }
	  }
      } else if(mode==5){
	  if(!twoPerSlot) offset=widgetFit;
	  // When image3 exists, image3's height sets the second column's x; for example, with height
	  // 60 and offset 10 horizontal, image1.x is 70.
	  if(image3!=null){
	      if(horizontal){
		  image1.xPosition=image3.height+offset;
		  image1.yPosition=-widgetFit;
		  image3.xPosition=offset;
		  image3.yPosition=-widgetFit;
	      } else {
		  image1.xPosition=image3.height-widgetFit;
		  image1.yPosition=offset;
		  image3.xPosition=-widgetFit;
		  image3.yPosition=offset;
	      }
	      if(image2!=null){
		  if(horizontal){
		      // Reuses image1's already computed x, so image1 must be placed first.
		      image2.xPosition=image1.xPosition;
		      image2.yPosition=image3.width-widgetFit;
		  } else {
		      image2.xPosition=image1.xPosition;
		      image2.yPosition=image3.width+offset;
		  }
	      }
	      if(image4!=null){
		  if(horizontal){
		      image4.xPosition=offset;
		      image4.yPosition=image3.width-widgetFit;
		  } else {
		      image4.xPosition=-widgetFit;
		      image4.yPosition=image3.width+offset;
		  }
	      }
	  } else {
	      if(horizontal){
		  image1.xPosition=offset;
		  image1.yPosition=-widgetFit;
	      } else {
		  image1.xPosition=-widgetFit;
		  image1.yPosition=offset;
	      }
	      if(image2!=null){
		  if(horizontal){
		      image2.xPosition=offset;
		      image2.yPosition=image1.width-widgetFit;
		  } else {
		      image2.xPosition=-widgetFit;
		      image2.yPosition=image1.width+offset;
		  }
	      }
	  }
      } else if(mode==6){
	  if(!twoPerSlot) offset=widgetFit;
	  if(image2!=null){
	      if(horizontal){
		  image1.xPosition=offset;
		  image1.yPosition=image2.width-widgetFit;
		  image2.xPosition=offset;
		  image2.yPosition=-widgetFit;
	      } else {
		  image1.xPosition=-widgetFit;
		  image1.yPosition=image2.width+offset;
		  image2.xPosition=-widgetFit;
		  image2.yPosition=offset;
	      }
	      if(image4!=null){
		  if(horizontal){
		      image4.xPosition=image2.height+offset;
		      image4.yPosition=-widgetFit;
		  } else {
		      image4.xPosition=image2.height-widgetFit;
		      image4.yPosition=offset;
		  }
	      }
	      if(image3!=null){
		  if(horizontal){
		      // Uses image1's height, not image2's, for image3's column.
		      image3.xPosition=image1.height+offset;
		      image3.yPosition=image2.width-widgetFit;
		  } else {
		      image3.xPosition=image1.height-widgetFit;
		      image3.yPosition=image2.width+offset;
		  }
	      }
	  } else {
	      if(horizontal){
		  image1.xPosition=offset;
		  image1.yPosition=-widgetFit;
	      } else {
		  image1.xPosition=-widgetFit;
		  image1.yPosition=offset;
	      }
	      if(image3!=null){
		  if(horizontal){
		      image3.xPosition=image1.height+offset;
		      image3.yPosition=-widgetFit;
		  } else {
		      image3.xPosition=image1.height-widgetFit;
		      image3.yPosition=offset;
		  }
	      }
	  }
      }
  }
}
