/*
 * Provides static screen effects for a 240x320 screen: random shake offsets, a blinking overlay
 * image, a timed stop flag, and curtain transitions in which black bars cover the top and bottom
 * by cuty pixels, with imtm drawn on their inner edges. update advances shake and the stop
 * countdown once per frame. paint both draws the current transition and moves it 10 px, and
 * paintElt draws the overlay and counts it down. All state is static and shared, so onLoad resets
 * shake and transition state at the start of a scene, and callers read shakeOffsetX/Y, getTrans
 * and isTransing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenEffects {
	
	/**
	 * While a shake is running, startShakeX/Y ignore new requests, so the frame count cannot be
	 * extended.
	 */
	private static boolean shakingX=false;
	private static boolean shakingY=false;
	private static int shakeXFrames=0;
	private static int shakeYFrames=0;
	public static int shakeOffsetX=0;
	public static int shakeOffsetY=0;
	
	public static Image imtm;
	
	/**
	 * Offset and remaining frame count of the overlay, set by startElt and consumed by paintElt.
	 */
	private static Image EltImage;
	private static int EltX=0,EltY=0;
	private static boolean drawElt=false;
	private static int EltFrames=0;
	/**当前过场类型*/
	private static int tcmd=0;
	/**过场遮挡高度*/
	private static int cuty=0;
	/**过场是否进行中*/
	private static boolean transing=false;
	/**剩余帧数，-1 表示不计时*/
	private static int gameStopGap=0;
	
	public static boolean landStop=false;
	
	public ScreenEffects(){
		
	}
	
	public static void onLoad(){
		shakeXFrames=0;
		shakeYFrames=0;
		shakeOffsetX=0;
		shakeOffsetY=0;
		if(imtm==null){
			imtm=ImageLoader.load("/ui/tm.png");
		}
		if(EltImage==null){
			EltImage=ImageLoader.load("/mp/mp_2.png");
		}
		cuty=0;
		transing=false;
	}

	public static void startElt(int offsetX,int offsetY){
		drawElt=true;
		EltX=offsetX;
		EltY=offsetY;
		EltFrames=30;
	}
	
	/**
	 * 设置过场类型
	 * @param type
	 */
	public static void setTrans(int type){
		// Negative types start with the bars already closed to a height and open them. Types 1 to
		// 4 grow the bars from a start height. Type 0 leaves cuty and transing unchanged, and any
		// other type only sets tcmd, which paint then treats as a full black screen.
		tcmd=type;
		switch(tcmd){
		case -4:
			cuty=40;
			transing=true;
			break;
		case -3:
			cuty=160;
			transing=true;
			break;
		case -2:
			cuty=180;
			transing=true;
			break;
		case -1:
			cuty=80;
			transing=true;
			break;
		case 0:
			break;
		case 1:
			cuty=0;
			transing=true;
			break;
		case 2:
			cuty=0;
			transing=true;
			break;
		case 3:
			cuty=80;
			transing=true;
			break;
		case 4:
			cuty=40;
			transing=true;
			break;
		case 10:
			cuty=160;
			transing=true;
			break;
		default:
			break;
		}
	}
	public static int getTrans(){
		return tcmd;
	}
	
	public static boolean isTransing(){
		return transing;
	}
	
	/**
	 * Loads imtm here as well as in onLoad so that paint works even if onLoad was never called.
	 */
	public static void paint(Graphics g){
		if(imtm==null){
			imtm=ImageLoader.load("/ui/tm.png");
		}
		switch(tcmd){
		case -4:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			// The top image hangs below the top bar. The bottom copy is turned 180 degrees and
			// anchored at its bottom on y 320-cuty, so it sits just above the bottom bar.
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			
			if(transing){
			// Example for type -1: cuty starts at 80 and each call draws first and then subtracts
			// 10. The ninth call takes it to -10, clamps it to 0, ends the transition and returns
			// tcmd to 0.
			cuty-=10;
			if(cuty<0){
				cuty=0;
				transing=false;
				tcmd=0;
			}
			}
			break;
		case -3:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			
			if(transing){
			cuty-=10;
			// Unlike the other opening types, -3 stops at 80 and keeps tcmd at -3, so the bars
			// stay on screen at that height.
			if(cuty<80){
				cuty=80;
				transing=false;
			}
			}
			break;
		case -2:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			
			if(transing){
			cuty-=10;
			if(cuty<0){
				cuty=0;
				transing=false;
				tcmd=0;
			}
			}
			break;
		case -1:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			
			if(transing){
			cuty-=10;
			if(cuty<0){
				cuty=0;
				transing=false;
				tcmd=0;
			}
			}
			break;
		case 0:
			transing=false;
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			
			if(transing){
			cuty+=10;
			if(cuty>80){
				cuty=80;
				transing=false;
			}
			}
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			
			if(transing){
			cuty+=10;
			// Starting from 0, the 19th call pushes cuty past 180. It is clamped, and tcmd changes
			// to 10, which fills the whole screen black from then on.
			if(cuty>180){
				cuty=180;
				transing=false;
				tcmd=10;
			}
			}
			break;
		case 3:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			

			if(transing){
			cuty+=10;
			if(cuty>160){
				cuty=160;
				transing=false;
				tcmd=10;
			}
			}
			break;
		case 4:
			g.setColor(0);
			g.fillRect(0, 0, 240, cuty);
			
			g.drawImage(imtm, 0, cuty,Graphics.TOP|Graphics.LEFT);
			
			g.fillRect(0, 320-cuty, 240, cuty);
			g.drawRegion(imtm, 0,0, imtm.getWidth(), imtm.getHeight(), 
					Sprite.TRANS_ROT180, 0, 320-cuty,Graphics.BOTTOM|Graphics.LEFT);
			
			
			if(transing){
			cuty+=10;
			// setTrans(4) already starts at 40, so the first call goes to 50, clamps back to 40
			// and ends the transition at once.
			if(cuty>40){
				cuty=40;
				transing=false;
			} 
			}
			break;
		case 10:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			transing=false;
			break;
		default:
			// Any type not listed, including one passed to setTrans, fills the whole 240x320
			// screen black.
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			transing=false;
		}
	}
	
	public static void startShakeX(int frames) {
		if (!shakingX) {
			shakingX = true;
			shakeXFrames = frames;
		}
	}

	public static void startShakeY(int frames) {
		if (!shakingY) {
			shakingY = true;
			shakeYFrames = frames;
		}
	}
	
	public static void paintElt(Graphics g,int cx,int cy){
		if(drawElt){
			
			// Shows the overlay for 5 of every 10 values of Fonts.frameCount, which makes it
			// blink.
			if(Fonts.frameCount%10<5)
			g.drawImage(EltImage,EltX+cx, EltY+cy,Graphics.TOP|Graphics.LEFT);
			EltFrames--;
			// startElt sets 30, so the count reaches -1 and hides the overlay on the 31st call.
			if(EltFrames<0){
				drawElt=false;
			}
		}
	}
	
	/**
	 * With frames set to 3, updates one to three count down to 0, update four clears the flag but
	 * still sets a random offset, and update five resets the offset to 0.
	 */
	public static void update() {
		if (shakingX) {
			if (shakeXFrames > 0) {
				shakeXFrames--;
			} else {
				shakingX = false;
			}
			shakeOffsetX = Geometry.randomRange(-5,5);
		} else {
			shakeOffsetX=0;
		}
		
		if (shakingY) {
			if (shakeYFrames > 0) {
				shakeYFrames--;
			} else {
				shakingY = false;
			}
			shakeOffsetY = Geometry.randomRange(-5,5);
		} else {
			shakeOffsetY=0;
		}
		
		if(landStop){
			// A gap of -1 is never decremented, so landStop stays set until something else clears
			// it. Any other gap clears landStop only when the countdown lands exactly on 0.
			if(gameStopGap!=-1){
				gameStopGap--;
				if(gameStopGap==0){
					landStop=false;
				}
			}
		}
	}

}
