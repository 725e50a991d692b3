/*
 * Splash screen that tiles a background image across the width, centres a logo in the upper three
 * quarters, and draws a row of one to five dots that grows on each paint. AnimThread repaints it
 * once a second until halted. Both images load on first paint from the folder named by
 * resourcePath.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
{
     public Image logo;
     public Image bg;
     public int frame = 0;

     public String resourcePath = "startupScreen";
     
     public static class AnimThread extends Thread
     {
    	 public SplashCanvas canvas;
    	 public boolean running;
    	 
    	 public final void halt()
    	 {
    		 this.running = false;
    	 }
    	 
    	 /**
    	  * halt only clears the flag, so the loop ends after the current sleep and may repaint
    	  * once more.
    	  */
    	 public final void run()
    	 {
    		this.running = true;
    		
    		 while(this.running)
    		 {
    			 try
    			 {
    				 Thread.sleep(1000);
    				 this.canvas.repaint();
    			 }
    			 catch(Exception e)
    			 {
    				 e.printStackTrace();
    			 }
    		 }
    	 }
     }
     
     public AnimThread animThread;
          
     public final void startAnimation()
     {
    	 this.animThread = new AnimThread();
    	 this.animThread.canvas = this;
    	 this.animThread.start();
         this.repaint();
    	 
     }
     
     public final void stopAnimation()
     {
    	 this.animThread.halt();
     }

     public final void paint(final Graphics g)
     {
          try
          {
                if(bg== null)
                {
                  bg = Image.createImage("/"+resourcePath+"/bg.png");
                }
                
                for(int i=0; i<this.getWidth(); i++)
                {
                  // Anchor 20 is TOP|LEFT; the background is drawn at every x from 0 to width-1.
                  g.drawImage(bg, i, 0,20);
                }
                
                if(logo== null)
                {
                  logo= Image.createImage("/"+resourcePath+"/mitrLogo.png");
                }
                g.drawImage(logo, (getWidth()- logo.getWidth())/2, (getHeight()*3/4-logo.getHeight())/2, Graphics.TOP | Graphics.LEFT);
                
                
                g.setColor(0x127BB0);
                // Dots sit at height*3/4 and x = width/4 + i*width/8, so a 240-pixel width gives x
                // = 60, 90, 120, 150, 180.
                for(int i=0;i<=frame;i++)
                {
                g.fillRect((getWidth()/4)+(i*getWidth()/8), getHeight()*3/4, 5, 5);
                }
                // Each paint, system-requested ones included, advances the frame. It wraps from 5
                // to 0, so successive paints draw 1 to 5 dots.
                frame++; 
                if(frame==5)
                {
                	frame=0;
                }
		 
          }
          catch(Exception e)
          {
                // A missing image is only printed, leaving that paint partly drawn.
                e.printStackTrace();
          }
     }
     
     
}
