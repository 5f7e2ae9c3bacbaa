import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Класс, предоставляющий возможность использования спрайтов.
 * Слайсинг происходит на уровне кадров, и предполагается, что спрайт-лист имеет 
 * компакктную структуру, то есть состоит из кадров одного размера. Количество 
 * кадров идет таким образом, чтобы высота спрайт-листа была равна высоте кадра.
 */
public final class SpriteSheet {
	// Спрайт-лист
	private Image sheet;
	// Вектор кадров
	private Vector frames = new Vector();

	// Реальный размер кадра
	public int frameWidth = 0;
	public int frameHeight = 0;
	// Количество кадров
	public int frameCount = 0;

    /**
     * Функция загрузки спрайт-листа
     * @param filename - файл спрайт-листа
     * @param frameWidth - ширина кадра
     * @throws java.io.IOException 
     */
    public final void load(String filename, int frameWidth) throws IOException {
		// Получаем спрайт-лист
		this.sheet = Image.createImage(filename);
		// frameWidth must be positive: zero makes the frame-count division throw, and a negative
		// value gives a zero or negative count.
		this.frameWidth = frameWidth;
		// Frames fill the whole sheet height, so the sheet is a single horizontal strip.
		frameHeight = sheet.getHeight();

		// Получаем количество кадров
		frameCount = sheet.getWidth() / frameWidth;
		// Получаем кадры
		for (int i = 0; i < frameCount; i++) {
            // The frame count uses integer division, so leftover columns are dropped. A 100 px
            // sheet with 16 px frames gives 6 frames and ignores the last 4 px.
            Image buff = Image.createImage(frameWidth, frameHeight);
			// Получаем графику для полученного изображения
            Graphics g = buff.getGraphics();
            // Вырезаем нужный фрагмент спрайт-листа
			g.drawImage(sheet, -frameWidth * i, 0, Graphics.LEFT | Graphics.TOP);
			// Добавляем этот фрагмент как кадр
            frames.addElement(Image.createImage(buff));
        }
    }

    /**
     *  Функция прорисовки нужного кадра спрайта
     * @param g - графический контекст, для которого происходит прорисовка
     * @param frameIndex - индекс кадра
     * @param x - координата x
     * @param y - координата y
     */
    public final void drawFrame(Graphics g, int frameIndex, int x, int y) {
        // Получаем прямоугольник отсечения
		int cX = g.getClipX();
		// The current clip is saved so it can be put back after the frame is drawn through a
		// narrower clip.
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();

		// The frame is drawn only if its rectangle overlaps the current clip; otherwise nothing is
		// drawn and the clip is left as it was.
		if ((x + frameWidth > cX) && (y + frameHeight > cY) && 
			 x < cX + cW && y < cY + cH) {
            // The sheet is drawn whole, shifted left by frameIndex * frameWidth, so the clip is
            // what limits output to one frame. Frame 2 with 16 px frames at x = 40 puts the sheet
            // at x = 8, and only x 40..55 shows.
            // clipRect narrows the current clip to the frame's rectangle, their intersection.
            g.clipRect(x, y, frameWidth, frameHeight);
        
			// Рисуем спрайт со смещением, соответствующим индексу кадра
			g.drawImage(sheet, x - frameIndex * frameWidth, y, Graphics.LEFT | Graphics.TOP);
			// Восстанавливаем отсечение
			g.setClip(cX, cY, cW, cH);
		}
    }

    /**
     * Функция получения кадра
     * @param frameIndex - индекс кадра
     * @return - нужный кадр
     */
    public final Image getFrame(int frameIndex) {
        // This uses the frames built by load, so an index outside 0..frameCount-1 throws.
        return (Image) frames.elementAt(frameIndex);
    }
}
