/*
 * Shows a framed loading screen with a centred logo, a three-line status log near the bottom and a
 * small animated indicator at the bottom right. All of it is drawn into an offscreen buffer that
 * paint copies while the screen is shown. initialize must run first: it sizes the buffer, loads
 * the logo, draws the frame and starts the animation thread, which also creates the indicator
 * image that drawText measures. setStatus pushes a new line onto the log, while setProgress
 * rewrites only the newest line; both truncate, and drawText redraws and repaints the band.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas
{
    private Font font = null;
    private TextMetrics metrics = null;
    private Image buffer;
    private Graphics bufferGraphics;
    private Image logo;
    private Image spinner;
    /**
     * Row height of the log; the band holds three rows.
     */
    private int lineHeight;
    private int fontSize = 8;
    private int width;
    private int height;
    public Main owner = null;
    /**
     * Newest, middle and oldest log lines; each setStatus shifts them down one place.
     */
    private String text = " ";
    private String previousText = " ";
    private String olderText = " ";
    /**
     * The animation thread compares itself with this field on each pass; initialize sets it to
     * null first, which ends any earlier animation loop.
     */
    private volatile Thread animator;
    
    public final void initialize(String logoPath, int extraHeight, int fontSize)
    {
        this.fontSize = fontSize;
        animator = null;
        width = getWidth();
        // extraHeight is added to the canvas height to size the buffer.
        height = getHeight() + extraHeight;

        if (this.fontSize < 0)
        {
            metrics = new TextMetrics();
            lineHeight = metrics.height;
        } 
        else
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
            lineHeight = font.getHeight();
        }
        
        // logo is null if the image cannot be loaded; drawFrame and drawText then leave out its
        // space.
        logo = loadImage(logoPath);
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        drawFrame();
            
        // Redraws the spinner every 500 ms for as long as running stays true and no later
        // initialize has put another animator in its place.
        animator = new Thread()
        {
            public boolean running;
            public Graphics graphics;
            public final SplashScreen splash;
          
            {
                splash = SplashScreen.this;
                running = true;
                // The spinner image is created here, before the thread starts. drawText reads its
                // width, so setStatus and setProgress are only usable after initialize.
                setSpinner(SplashScreen.this, Image.createImage(26, 8));
                graphics = getSpinner(SplashScreen.this).getGraphics();
            }

            public final void run()
            {
                // frame picks which of the four boxes is filled, cycling 0 to 3 every 500 ms.
                int frame = 0;
                while (running && animator == this)
                {
                  	// Each pass clears the 26 by 8 image, outlines four 6 px boxes side by side
                  	// and fills the current box with three nested coloured squares.
                  	graphics.setColor(0xa0, 0xa0, 0xa0);
										graphics.fillRect(0, 0, 26, 8);
									
									  graphics.setColor(0xe1, 0xe1, 0xe1);
										graphics.fillRect(0, 0, 25, 7);
								
										graphics.setColor(0xd4, 0xd0, 0xc8);
										graphics.drawLine(25, 0, 25, 1);
										graphics.drawLine(0, 7, 1, 8);

										
                   	graphics.setColor(0, 0, 0);
                    
                    for (int i = 0; i < 4; i++)
                    {
                        graphics.drawRect(i * 6, 0, 6, 6);
                    }

                    if (frame > 3)
                    {
                        frame = 0;
                    }
                    
								   	graphics.setColor(0, 150, 40);
										graphics.fillRect(frame*6, 0, 6, 6);

								   	graphics.setColor(145, 220, 173);
									  graphics.fillRect((frame*6)+1, 1, 4, 4);
										
								   	graphics.setColor(0, 184, 160);
									  graphics.fillRect((frame*6)+2, 2, 3,3);
                    // Copies the new image into the buffer at the bottom right and repaints just
                    // that area.
                    refreshSpinner(splash);
                    frame++;
                    
                    try
                    {
                        Thread.sleep(500L);
                    } 
                    catch (InterruptedException interruptedexception) { }
                }
            }
        };
        animator.start();
        repaint();
    }

    /**
     * Shifts the log so the oldest line drops off. A line wider than width - 15 keeps its first
     * wrapped line plus "...": with 8 px characters on a 176 px canvas, a 25-character status (200
     * px) is wrapped at 161 - 24 = 137 px.
     */
    public final void setStatus(String newText)
    {
        olderText = previousText;
        previousText = text;
        text = newText;
        
        if (fontSize < 0)
        {
            if (TextMetrics.measureWidth(text) > width - 15)
            {
                text = StringUtils.wrapFixedWidth(text, metrics, width - 15 - TextMetrics.measureWidth("..."))[0];
                text = (new StringBuffer(String.valueOf(
                    text))).append("...").toString(); 
							}
        } 
        else if (font.stringWidth(text) > width - 15)
        {
            text = StringUtils.wrapText(text, font, width - 15 - font.stringWidth("..."))[0];
            text = (new StringBuffer(String.valueOf(
                text))).append("...").toString();
        }

        drawText();
    }

    /**
     * Unlike setStatus, replaces the newest line without shifting, so a stream of progress updates
     * occupies one row.
     */
    public final void setProgress(String newText)
    {
        text = newText;
        if (fontSize < 0)
        {
            if (TextMetrics.measureWidth(text) > width - 15)
            {
                text = StringUtils.wrapFixedWidth(text, metrics, width - 15 - TextMetrics.measureWidth("..."))[0];
                text = (new StringBuffer(String.valueOf(
                    text))).append("...").toString();
            }
        } 
        else if (font.stringWidth(text) > width - 15)
        {
            text = StringUtils.wrapText(text, font, width - 15 - font.stringWidth("..."))[0];
            text = (new StringBuffer(String.valueOf(
                text))).append("...").toString();
        }
        drawText();
    }

    /**
     * Returns null instead of throwing when the resource cannot be read.
     */
    private static Image loadImage(String path)
    {
        Image image = null;
        try
        {
            image = Image.createImage(path);
        } 
        catch (IOException ioexception) { }
        
        return image;
    }
    
    /**
     * Nested one-pixel rectangles in changing shades form a bevelled border; the inside is then
     * filled and the logo centred horizontally 20 px from the top.
     */
    private void drawFrame()
    {
        bufferGraphics.setColor(0xb4, 0xb4, 0xb4);
        bufferGraphics.drawRect(0, 0, width - 1, height - 1);
        
        bufferGraphics.setColor(0xbf, 0xc1, 0xd0);
        bufferGraphics.drawRect(1, 1, width - 3, height - 3);
        
        bufferGraphics.setColor(0xf1, 0xf1, 0xf1);
        bufferGraphics.drawRect(1, 1, width - 4, height - 4);
        
        bufferGraphics.setColor(0xdb, 0xde, 0xe8);
        bufferGraphics.drawRect(2, 2, width - 5, height - 5);
        
        bufferGraphics.setColor(0xff, 0xff, 0xff);
        bufferGraphics.drawRect(2, 2, width - 6, height - 6);
        
        bufferGraphics.setColor(0xd4, 0xd0, 0xc8);
        bufferGraphics.drawRect(3, 3, width - 7, height - 7);

        bufferGraphics.setColor(0xf1, 0xf3, 0xf8);
        bufferGraphics.fillRect(4, 4, width - 8, height - 8);

        if (logo != null)
        {
            bufferGraphics.drawImage(logo, width / 2 - logo.getWidth() / 2, 20, 0);
        }
    }

    private void drawText()
    {
        // The band's top is three rows plus 5 px above the bottom: with a 200 px buffer and 12 px
        // rows, y = 200 - 36 - 5 = 159. Drawing below is clipped to the band.
        int y = (height - (3 * lineHeight)) - 5;
        bufferGraphics.setClip(4, y, width - 8, (3 * lineHeight) + 1);
        bufferGraphics.setColor(0xf1, 0xf3, 0xf8);
        // The two upper rows are cleared full width and the bottom row only up to the indicator,
        // so clearing never wipes the indicator image.
        bufferGraphics.fillRect(4, y, width - 8, (2 * lineHeight) + 4);
        bufferGraphics.fillRect(4, y + 2 * lineHeight, width - spinner.getWidth() - 10, lineHeight + 1);
        
       // Text is drawn 2 px above the band's top edge.
       y = y - 2;
        int j;

			  if (fontSize < 0)
			  {
			      // The two older lines pass their own second colours, while the newest passes
			      // black.
			      StringUtils.drawShadowedFixedText(bufferGraphics, metrics, olderText, 6, y, 0xffffff, 13487565);
			      y += lineHeight;
			      StringUtils.drawShadowedFixedText(bufferGraphics, metrics, previousText, 6, y, 0xffffff, 9474192);
			      y += lineHeight;
	
			      String line = text;
			      // The newest line is cut again to leave room for the indicator beside it; the
			      // stored text keeps only the width - 15 cut.
			      if (TextMetrics.measureWidth(text) > (width - 15) - spinner.getWidth())
			      {
			          line = StringUtils.wrapFixedWidth(text, metrics, (width - spinner.getWidth() - 15) - TextMetrics.measureWidth("..."))[0];
			          line = (new StringBuffer(String.valueOf(
			              line))).append("...").toString();
			      }
	
			      j = y;
			      StringUtils.drawShadowedFixedText(bufferGraphics, metrics, line, 6, y, 0xffffff, 0x000000);
			  } 
			  else
			  {
			      StringUtils.drawShadowedText(bufferGraphics, olderText, 6, y, 0xffffff, 13487565);
			      y += lineHeight;
			      StringUtils.drawShadowedText(bufferGraphics, previousText, 6, y, 0xffffff, 9474192);
			      y += lineHeight;
	
			      String line = text;
			      if (font.stringWidth(text) > (width - 15) - spinner.getWidth())
			      {
			          line = StringUtils.wrapText(text, font, (width - spinner.getWidth() - 15) - font.stringWidth("..."))[0];
			          line = (new StringBuffer(String.valueOf(
			              line))).append("...").toString();
			      }
					  j = y;
					  StringUtils.drawShadowedText(bufferGraphics, line, 6, y, 0xffffff, 0x000000);
			  }

        // never repaint over the logo area
        int m;
        // j is the bottom line's y, so m starts 4 px above the band. Continuing the example above,
        // j = 157 + 24 = 181 and m = 155. With a 60 px logo the floor is 85, and anything below it
        // becomes 87; with no logo the floor is 25.
        if ((m = (j - (2 * lineHeight + 2))) < 20 + (logo != null ? logo.getHeight() : 0) + 5)
        {
            m = 20 + (logo != null ? logo.getHeight() : 0) + 7;
        }

        // Repaints 3 rows plus 8 px from m, for example 155 to 199 with 12 px rows.
        repaint(4, m, width - 8, 3 * lineHeight + 8);
    }

    /**
     * Called on the animation thread. With a 176 by 200 buffer, the 26 by 8 image goes to x = 176
     * - 26 - 6 = 144 and y = 200 - 8 - 5 = 187.
     */
    private void drawSpinner()
    {
        bufferGraphics.drawImage(
          spinner, 
          width - spinner.getWidth() - 6,
          height - spinner.getHeight() - 5,
          Graphics.TOP | Graphics.LEFT
        );
        
        repaint(width - spinner.getWidth() - 6,
          height - spinner.getHeight() - 5,
          spinner.getWidth(),
          spinner.getHeight()
        );
    }

    public final void paint(Graphics graphics)
    {
        // Nothing is copied while another screen is current.
        if (isShown())
        {
            graphics.drawImage(buffer, 0, 0, 0);
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        // 35 is KEY_POUND; these keys ask owner to disconnect, and nothing happens without an
        // owner.
        if (keyCode == 35 || keyCode == -7 || keyCode == -4 || keyCode == -12)
        {
            if (owner != null)
            {
                owner.disconnect();
            }
        }
    }
    
    /**
     * Static accessors through which the animation thread's initializer and loop reach the spinner
     * field and drawSpinner.
     */
    public static void setSpinner(SplashScreen splash, Image image)
    {
        splash.spinner = image;
    }

    public static Image getSpinner(SplashScreen splash)
    {
        return splash.spinner;
    }

    public static void refreshSpinner(SplashScreen splash)
    {
        splash.drawSpinner();
    }    
}
