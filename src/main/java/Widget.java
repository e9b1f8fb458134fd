/*
 * Base for rectangular widgets whose edges and size stay consistent: moving one edge shifts the
 * opposite one to keep the size, and changing a size keeps left and top fixed. A dirty flag starts
 * true, is set by markDirty or an enabled change, and is cleared by render, which paints only
 * enabled widgets.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget{
	public int left;
    public int right;
    public int top;
    public int bottom;
    public int width;
    public int height;
    private volatile boolean dirty = true;
    private volatile boolean enabled = true;

	protected Widget (){
		
	}
    
   protected Widget (int x, int y, int w, int h){
		left = 0;
		right = w;
		top = 0;
		bottom = h;
		width = w;
		height = h;
   }
 
	public void setLeft (int x){
		left = x;
		right = left+width;
	}

	public void setRight (int x){
		right = x;
		left = right-width;
	}

	public void setWidth (int x){
		width = x;
		right = left+width;
	}

	public void setTop (int y){
		top = y;
		bottom = top+height;
	}

	public void setBottom (int y){
		bottom = y;
		top = bottom-height;
	}

	public void setHeight (int y){
		height = y;
		bottom = top+height;
	}

	public final void setSize (int x, int y){
		setWidth(x);
		setHeight(y);
	}

	public void setEnabled (boolean flag){
		final boolean wasEnabled = enabled;
		enabled = flag;
		if (enabled != wasEnabled) dirty = true;
	}

	public final boolean isEnabled (){
		return enabled;
	}
	
	public void update (){
	}

	public final void render (Graphics g){ 
		// Cleared before painting so that a markDirty raised during paint survives to the next
		// frame.
		dirty = false;
		if (enabled) paint (g); 
	} 

	public boolean isDirty (){ 
		return dirty; 
	}

	public final void markDirty (){ 
		dirty = true; 
	}

	protected final boolean contains (int x, int y){
		// Right and bottom edges are exclusive.
		return left <= x && x < right && top <= y && y < bottom;
	}

	protected abstract void paint (Graphics g);
}
