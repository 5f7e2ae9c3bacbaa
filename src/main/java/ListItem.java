/*
 * Holds one list entry that paints as an image, a frame of the owning list's sprite sheet, or a
 * line of text, and keeps its size for layout. Each constructor first clears every content field,
 * then fills one kind. paint checks them in a fixed order: icon, then a valid frame index, then
 * text. So a non-null icon hides everything else. Each kind is drawn bottom-aligned inside
 * textHeight below y.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Элемент списка: картинка, кадр спрайта списка или текст.
 */
public final class ListItem
{
	public ListItem(ListView list, String text, TextMetrics st) {
		this.list = list;
		icon = null; this.text = null;
		imageIndex = -1;
		style = null;

        this.text = text;
		this.style = st;
		
		// Получение размеров строки из объекта стиля
		textWidth = TextMetrics.measureWidth(text);
		// Height is the style's line height, which paint also uses to bottom-align the text.
		textHeight = st.height;
	}
	
	public ListItem(ListView list, String text, int textColor, int backColor, int fontStyle, int fontSize) {
		this.list = list;
		icon = null; this.text = null;
		imageIndex = -1;
		style = null;

        this.text = text;

        this.textColor = textColor;
        this.backColor = backColor;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;

		// Face 0 is Font.FACE_SYSTEM. paint rebuilds this same font from fontStyle and fontSize,
		// so those fields must stay in step with the size fields.
		Font font = Font.getFont(0, fontStyle, fontSize);

		textWidth = font.stringWidth(text);
		textHeight = font.getHeight();
	}
	
	public ListItem(ListView list, int imageIndex) {
		this.list = list;
		icon = null; text = null;
		this.imageIndex = -1;
		style = null;

		this.imageIndex = imageIndex;

		// The list's sprite sheet is dereferenced directly, so it must exist before this
		// constructor runs.
		textWidth = ListView.getIcons(list).frameWidth;
		textHeight = ListView.getIcons(list).frameHeight;
	}

    public final void paint(Graphics g, int x, int y) {
		// Рисуем, руководствуясь значением изображения
		if (icon != null) {
			// Bottom alignment: with textHeight 20 and a 12 px icon, the image is drawn at y + 8.
			g.drawImage(icon, x, y + textHeight - icon.getHeight(), Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Проверяем наличие кадра в спрайте списка
		if (ListView.getIcons(list) != null &&
					imageIndex > -1 && 
					imageIndex < ListView.getIcons(list).frameCount) {
			ListView.getIcons(list).drawFrame(g, imageIndex, x, y + textHeight - ListView.getIcons(list).frameHeight);
			return;
		}
		if (text != null) {
			if (style != null) {
				TextMetrics.drawPlaceholders(g, text, x, y + textHeight - style.height);
				return;
			}
			Font font = Font.getFont(0, fontStyle, fontSize);
		
			// Выставляем шрифт
			g.setFont(font);

            // A background of 0xFFFFFF (white) skips the fill; any other value fills a rectangle
            // the text's size.
            if (backColor != 16777215) {
                // Рисуем подложку
                g.setColor(backColor);
                g.fillRect(x, y + textHeight - font.getHeight(), font.stringWidth(text), font.getHeight());
            }
			
			// Выводим текст
			g.setColor(textColor);
			g.drawString(text, x, y + textHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
    }

    public final ListView list;

	// Стиль текста
	public int backColor, textColor,
		fontSize, fontStyle;
	
	// Размеры элемента списка
	public int textWidth, textHeight;
	
    // Картинка и текст (для вывода в список)
    public Image icon;
    public String text;
	
	// Индекс кадра в спрайте списка
	public int imageIndex;
	
	// Стиль элемента
	private TextMetrics style;
}
