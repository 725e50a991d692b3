/*
 * Manages one screen of widgets: a root group holding pages, an optional overlay at the top, a
 * popup menu at the bottom, a modal alert and an optional scroll bar on the right. Layout walks
 * the widget tree into the FocusNavigator's groups and items. Key and pointer handlers move focus
 * through the navigator and then adjust scrollY so the focused item stays in view. paint reads the
 * flags those handlers leave, chooses a full or a clipped minimal repaint, and publishes viewport
 * values through Widget's static fields. Key handling can queue ReturnObject entries in attributes
 * for takeReturnObjects to collect.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class MobiletScreen extends SerialObject {
   public static String autoNamePrefix = "uissgshg";
   public int autoNameCount = 1;
   public static int mode = 1;
   public static int altMode = 2;
   /**
    * Width of the content area: the viewport width minus the scroll bar width, set by setViewport.
    */
   public int childX;
   public int childY;
   /**
    * scrollY as of the previous paint; starting at -1 makes the first paint count as scrolled.
    */
   public int lastScroll = -1;
   /**
    * Vertical scroll of the content in pixels; adjustScroll never leaves it negative.
    */
   public int scrollY = 0;
   public int scrollOffset = 0;
   /**
    * While visible, the alert gets keys and pointer events first and is painted after everything
    * else.
    */
   public AlertScreen alert;
   /**
    * Widget pinned to the top of the screen; its height pushes the root group and the alert down.
    */
   public Widget overlay;
   public PopupMenu menu;
   public ComponentGroup rootLayer;
   public FocusNavigator navigator;
   public boolean visible = false;
   /**
    * handleKey keeps queued ReturnObject vectors here under WELTALIN_RET_OBJECT, and
    * getCommandByKey reads widgets from it by key.
    */
   public Hashtable attributes;
   public boolean fullScreen = false;
   public Widget pendingPage = null;
   public ScrollBar scrollBar;
   /**
    * scrollTotal, scrollPosition and scrollStep are stored by setTransition and handed to the
    * scroll bar once, at the next paint that has a scroll bar.
    */
   public int scrollTotal = 0;
   public int scrollPosition = 0;
   public int scrollStep = 0;
   public boolean scrollStatePending = false;
   /**
    * Result of needsRepaint at the last paint; when true, paint lays out the overlay, menu and
    * root group again.
    */
   public boolean needsLayout = true;
   public boolean forceRepaint = false;
   public boolean needsFullPaint = false;
   public boolean repainted = false;
   /**
    * Starts true so the first paint takes the full branch; paint clears it.
    */
   public boolean pendingFull = true;
   public boolean fullPainted = false;
   /**
    * Focused item as of the previous paint, compared with the current one to detect a focus
    * change.
    */
   public Widget lastCurrent = null;
   /**
    * Set by addTopChild; makes a forced needsRepaint check the registered children instead of
    * assuming a change.
    */
   private boolean childAdded = false;
   /**
    * Widgets registered for a single paint: checked for geometry changes, drawn in a minimal
    * paint, and emptied when paint ends.
    */
   public WidgetList children = null;
   /**
    * While set by setLocked, a focus change does not by itself force a full paint.
    */
   private boolean childLocked = false;
   /**
    * When set, a paint that qualifies for the minimal branch draws nothing.
    */
   public boolean noMinimal = false;
   /**
    * A value of 0 makes every needsRepaint call return true.
    */
   public static int modeFlag = 1;
   /**
    * 0 normally; 1 or 2 when the engine reports cancelled, and only 2 remaps up and down to left
    * and right.
    */
   public int keyMode = 0;
   public boolean animated = true;
   /**
    * Makes the next full paint draw the focused item again on top of the root group.
    */
   public boolean paintChildOnce = false;

   /**
    * Any nonzero value shows the display and creates the scroll bar; zero drops the scroll bar and
    * queues a scroll bar state of (0, 0, 0) for the next paint.
    */
   public final void setActive( int active ) {
      this.visible = active != 0;
      if ( this.visible ) {
         this.initLayer();
         return;
      }

      this.scrollBar = null;
      this.setTransition( 0, 0, 0 );
   }

   public MobiletScreen() {
      this.alert = new AlertScreen();
      this.alert.setSkin( new DefaultStyle() );
      this.rootLayer = new ComponentGroup();
      this.navigator = new FocusNavigator( (MobiletScreen)this );
      this.attributes = new Hashtable();
      // On pointer devices the scroll bar exists from the start; otherwise setActive creates it.
      if ( WidgetServices.engine.hasPointerEvents() ) {
         this.initLayer();
      }

      this.children = new WidgetList();
   }

   public final void showPage( Widget n ) {
      // The root group is bound to this screen only once; reset clears owner, so the next showPage
      // binds it again.
      if ( this.rootLayer.owner == null ) {
         this.rootLayer.owner = (MobiletScreen)this;
         this.rootLayer.registerChildren( this.rootLayer );
      }

      this.rootLayer.addChild( n );
      // Registers the new page's focusable widgets with the navigator.
      this.layoutTree( n );
   }

   public final void moveCursor( int horizontalMode, int verticalMode ) {
      this.navigator.setWrapModes( horizontalMode, verticalMode );
   }

   public final void setAnimated( int flag ) {
      this.animated = flag == 1;
   }

   /**
    * Rebuilds the navigator's items from the overlay first and then the root group, so overlay
    * items come before page items, then tries to keep focus on the item that was current.
    */
   private void updateLayout() {
      if ( this.navigator.dirty ) {
         Widget current = this.getCurrentPage();
         this.navigator.reset();
         if ( this.overlay != null ) {
            this.layoutTree( this.overlay );
         }

         this.layoutTree( this.rootLayer );
         // dirty stays set when focus was restored, so the next call rebuilds again; it is
         // cleared only when there was no current page.
         if ( current != null ) {
            this.navigator.focusItem( current );
            return;
         }

         this.navigator.dirty = false;
      }
   }

   /**
    * Depth-first walk: a widget with style bit 1 becomes one focusable item and its children are
    * not visited; otherwise a group (extraFlags 2) is walked child by child. Style bit 2 starts a
    * new navigator group after the widget.
    */
   private void layoutTree( Widget w ) {
      if ( ( w.styleFlags & 1 ) != 0 ) {
         this.navigator.addItem( w );
      } else if ( w.extraFlags == 2 ) {
         Vector v = ( (ComponentGroup)w ).children;
         if ( v == null ) {
            return;
         }

         for ( int i = 0; i < v.size(); ++i ) {
            this.layoutTree( (Widget)v.elementAt( i ) );
         }
      }

      if ( ( w.styleFlags & 2 ) != 0 ) {
         this.navigator.markNewGroup();
      }

   }

   public final void reset() {
      // Stopping the timer may throw; the exception is ignored so the rest of the reset still
      // runs.
      try {
         WidgetServices.engine.stopTimer( WidgetServices.timerOwner, WidgetServices.timerName );
      } catch ( Exception e ) {
         ;
      }

      this.rootLayer.resetLayout();
      this.rootLayer.owner = null;
      // Rolls the root group back to the current content size and drops focus, scroll, attributes,
      // overlay and menu.
      this.rootLayer.setAnchor( this.childX, this.childY );
      Widget.viewLeft = 0;
      Widget.viewTop = 0;
      this.scrollOffset = 0;
      this.scrollY = 0;
      this.navigator.reset();
      this.visible = false;
      this.attributes.clear();
      this.overlay = null;
      this.menu = null;
      this.needsFullPaint = false;
   }

   public final Widget getCurrentPage() {
      return this.navigator != null ? this.navigator.currentItem() : null;
   }

   public final void setStyle( Style s ) {
      this.rootLayer.skin = s;
   }

   public final void setViewport( int w, int h ) {
      // The scroll bar's width is taken out first: a 240-wide viewport with a 6-wide bar gives a
      // 234-wide content area for the root group.
      this.childX = w - ( this.scrollBar != null ? this.scrollBar.barWidth : 0 );
      this.childY = h;
      this.rootLayer.setAnchor( this.childX, h );
      this.rootLayer.setSize( this.childX, h );
      Widget.viewHeight = this.childY;
      Widget.viewRight = this.childX;
   }

   public final void setMenuCommand( PopupMenu m, Style s, int height ) {
      if ( s == null ) {
         // A null style falls back to a plain Style.
         m.setSkin( new Style() );
      } else {
         m.setSkin( s );
      }

      // A horizontal anchor of -100 means 100 percent under setMenu's rule for negative anchors.
      m.setAnchor( -100, height );
      this.setMenu( m );
   }

   public final void setMenu( PopupMenu m ) {
      this.menu = m;
      this.menu.owner = (MobiletScreen)this;
      // A zero anchor on either axis re-anchors the menu at the full width (content plus scroll
      // bar) and 1.
      if ( this.menu.anchorY == 0 || this.menu.anchorX == 0 ) {
         this.menu.setAnchor( this.childX + ( this.scrollBar != null ? this.scrollBar.barWidth : 0 ), 1 );
      }

      // negative anchors are percentages of the screen size
      if ( this.menu.anchorY < 0 ) {
         // With childY 320 and anchorY -25 the menu is 320 * 25 / 100 = 80 pixels tall.
         this.menu.height = this.childY * this.menu.anchorY * -1 / 100;
      } else {
         this.menu.height = this.menu.anchorY;
      }

      if ( this.menu.anchorX < 0 ) {
         // The width percentage is taken of the content width plus the scroll bar, so -100 spans
         // the whole screen.
         this.menu.width = ( this.childX + ( this.scrollBar != null ? this.scrollBar.barWidth : 0 ) ) * this.menu.anchorX * -1 / 100;
         return;
      }

      this.menu.width = this.menu.anchorX;
   }

   /**
    * Label for trace calls: "alert", "menu" or the current page's text; when there is no menu or
    * no current page the exception is swallowed and null is returned.
    */
   private String getStateName() {
      String output = null;

      try {
         if ( this.alert != null && this.alert.visible ) {
            output = "alert";
         } else if ( this.menu.opened ) {
            output = "menu";
         } else {
            output = this.getCurrentPage().text;
         }
      } catch ( Exception e ) {
         ;
      }

      return output;
   }

   /**
    * Numeric counterpart for trace calls: 5 for the alert, 4 for an open menu, otherwise the
    * current page's extraFlags; 10 is kept when an exception is thrown.
    */
   private int getStateCode() {
      int output = 10;

      try {
         if ( this.alert != null && this.alert.visible ) {
            output = 5;
         } else if ( this.menu.opened ) {
            output = 4;
         } else {
            output = this.getCurrentPage().extraFlags;
         }
      } catch ( Exception e ) {
         ;
      }

      return output;
   }

   /**
    * Lays the widget out again and reports whether its position or size moved; the layout happens
    * on every call, changed or not.
    */
   private static boolean hasChanged( Widget w ) {
      int sx = w.posX;
      int sy = w.posY;
      int sh = w.height;
      int sw = w.width;
      w.layout();
      return sx != w.posX || sy != w.posY || sh != w.height || sw != w.width;
   }

   /**
    * The alert fills the area below the overlay and above the menu.
    */
   private void paintAlert( GfxContext g ) {
      int height = this.childY;
      int overlayHeight = 0;
      if ( this.overlay != null ) {
         overlayHeight = this.overlay.height;
      }

      if ( this.menu != null ) {
         height -= this.menu.height;
      }

      height -= overlayHeight;

      this.alert.setSize( this.childX, height );
      this.alert.owner = (MobiletScreen)this;
      // Content coordinates: scrollY plus the overlay height puts the alert just under the overlay
      // on screen.
      this.alert.setPosition( 0, this.scrollY + ( this.overlay != null ? this.overlay.height : 0 ) );
      this.alert.layout();
      this.alert.paint( g );
   }

   /**
    * Decides whether paint must lay out again. A forced call with no preceding addTopChild answers
    * true without checking; otherwise each registered child is laid out and compared. Mode flag 0
    * or a pointer device makes the answer true, and the pointer case also sets Widget.layoutDepth
    * to 1.
    */
   public final boolean needsRepaint( boolean force ) {
      boolean changed = this.needsLayout;
      if ( !force || this.childAdded ) {
         for ( int i = 0; i < this.children.size(); ++i ) {
            Widget w = (Widget)this.children.get( i );
            // Short-circuit: once a change is found, later children are not laid out or checked.
            changed = changed || hasChanged( w );
         }
      } else {
         changed = true;
      }

      boolean repaint = changed || this.forceRepaint || this.lastScroll != this.scrollY;
      if ( modeFlag == 0 ) {
         repaint = true;
      }

      if ( WidgetServices.engine.hasPointerEvents() ) {
         repaint = true;
         Widget.layoutDepth = 1;
      }

      return repaint;
   }

   public final boolean paint( GfxContext g, boolean force ) {
      // Removes any translation left on the context so scroll translation starts from the screen
      // corner.
      g.translate( -g.getOriginX(), -g.getOriginY() );
      Widget.layoutPending = false;
      // needsRepaint compares lastScroll before it is updated, so a scroll since the last paint
      // counts as a change.
      this.needsLayout = this.needsRepaint( force );
      this.forceRepaint = false;
      this.lastScroll = this.scrollY;
      boolean painted = false;
      this.fullPainted = false;
      WidgetServices.engine.trace( this.getStateName(), (String)null, 5, 1, this.getStateCode() );
      // Publishes the scroll origin through Widget's statics for widgets to read while laying out
      // and painting.
      Widget.viewLeft = this.scrollOffset;
      Widget.viewTop = this.scrollY;
      int alertPending = 0;
      if ( this.alert != null && this.alert.visible ) {
         // nothing changed beneath the alert: repaint only the alert
         if ( !this.needsLayout ) {
            g.translate( -this.scrollOffset, -this.scrollY );
            Widget.viewHeight = this.childY - ( this.menu == null ? 0 : this.menu.height ) - ( this.overlay == null ? 0 : this.overlay.height );
            Widget.marginTop = this.overlay == null ? 0 : this.overlay.height;
            this.paintAlert( g );
            WidgetServices.engine.trace( this.getStateName(), (String)null, 5, 2, this.getStateCode() );
            return false;
         }

         // Content is laid out and painted first, and the alert is painted over it at the end.
         alertPending = 1;
      }

      // Marking dirty makes every paint past the alert shortcut rebuild the focus items.
      this.navigator.dirty = true;
      this.updateLayout();
      if ( this.pendingPage != null ) {
         this.navigator.focusItem( this.pendingPage );
      }

      if ( this.overlay != null ) {
         this.overlay.setPosition( 0, 0 );
         if ( this.needsLayout ) {
            // Negative anchors are percentages: anchorX -50 with childX 234 gives 117, plus the
            // scroll bar width; the height uses childY the same way.
            this.overlay.setSize( ( this.overlay.anchorX < 0 ? this.overlay.anchorX * this.childX * -1 / 100 : this.overlay.anchorX ) + ( this.scrollBar != null ? this.scrollBar.barWidth : 0 ), this.overlay.anchorY < 0 ? this.overlay.anchorY * this.childY * -1 / 100 : this.overlay.anchorY );
            this.overlay.layout();
         }
      }

      if ( this.menu != null && this.needsLayout ) {
         this.menu.layout();
      }

      int overlayHeight = this.overlay == null ? 0 : this.overlay.height;
      // Visible content height excludes menu and overlay: 320 tall with a 40 menu and a 30 overlay
      // leaves 250, and marginTop 30 is where content starts.
      Widget.viewHeight = this.childY - ( this.menu == null ? 0 : this.menu.height ) - ( this.overlay == null ? 0 : this.overlay.height );
      Widget.marginTop = this.overlay == null ? 0 : this.overlay.height;
      this.rootLayer.setPosition( 0, overlayHeight );
      WidgetServices.engine.trace( this.getStateName(), (String)null, 6, 1, this.getStateCode() );
      if ( this.needsLayout ) {
         WidgetServices.engine.trace( this.getStateName(), (String)null, 6, 1, this.getStateCode() );
         this.rootLayer.height = Widget.viewHeight;
         this.rootLayer.layout();
         WidgetServices.engine.trace( this.getStateName(), (String)null, 6, 2, this.getStateCode() );
      }

      WidgetServices.engine.trace( this.getStateName(), (String)null, 6, 2, this.getStateCode() );
      if ( this.navigator != null && this.navigator.currentItem() == null ) {
         // With nothing focused, focus goes to item 0 of group 0.
         this.navigator.focusAt( 0, 0, -10000 );
      }

      Widget current = null;
      if ( this.navigator != null ) {
         current = this.navigator.currentItem();
      }

      // A page requested through pendingPage is shown from the top; otherwise a change of focused
      // item re-scrolls to keep it visible. Both refresh viewTop because adjustScroll may change
      // scrollY.
      if ( this.pendingPage != null ) {
         this.scrollY = 0;
         this.adjustScroll( -10000, true );
         this.pendingPage = null;
         Widget.viewTop = this.scrollY;
      } else if ( this.lastCurrent != current && current != null ) {
         this.adjustScroll( -10000, true );
         Widget.viewTop = this.scrollY;
      }

      if ( this.scrollBar != null ) {
         this.scrollBar.target = this.rootLayer;
         this.scrollBar.setPosition( this.childX, overlayHeight + this.scrollY );
         // Scroll state from setTransition is handed over once and the pending flag cleared.
         if ( this.scrollStatePending ) {
            this.scrollBar.setScrollState( this.scrollTotal, this.childY, this.scrollPosition, this.scrollStep );
            this.scrollStatePending = false;
         }

         this.scrollBar.layout();
      }

      // A focus change needs a full paint when the old or new item is inactive or has content,
      // unless setLocked froze this.
      if ( !this.childLocked && this.lastCurrent != current ) {
         if ( this.lastCurrent != null ) {
            this.needsFullPaint = this.lastCurrent.inactive;
            this.needsFullPaint = this.needsFullPaint || this.lastCurrent.hasContent();
         }

         if ( current != null ) {
            this.needsFullPaint = this.needsFullPaint || current.inactive;
            this.needsFullPaint = this.needsFullPaint || current.hasContent();
         }
      }

      g.translate( -this.scrollOffset, -this.scrollY );
      // Minimal paint only when nothing was laid out, an earlier paint happened, the first full
      // paint is done and no focus change asked for a full one.
      if ( !this.needsLayout && this.repainted && !this.pendingFull && !this.needsFullPaint ) {
         if ( !this.noMinimal ) {
            WidgetServices.engine.trace( "MINIMAL_PAINT", (String)null, 7, 1, this.getStateCode() );
            // clip keeps the caller's clip for restoring afterwards; area is the content rectangle
            // below the overlay in translated coordinates, intersected into the clip for each
            // draw.
            int[] clip = new int[4];
            clip[0] = g.getClipX();
            clip[1] = g.getClipY();
            clip[2] = g.getClipWidth();
            clip[3] = g.getClipHeight();
            int[] area = new int[4];
            area[0] = clip[0] + this.scrollOffset;
            area[1] = overlayHeight + this.scrollY;
            area[2] = Widget.viewRight;
            area[3] = Widget.viewHeight;
            g.clipRect( area[0], area[1], area[2], area[3] );

            for ( int i = 0; i < this.children.size(); ++i ) {
               this.paintItem( g, (Widget)this.children.get( i ), clip, area );
            }

            // The item that lost focus and the one that has it are drawn after the registered
            // children.
            if ( this.lastCurrent != null && this.lastCurrent != current ) {
               this.paintItem( g, this.lastCurrent, clip, area );
            }

            if ( current != null ) {
               this.paintItem( g, current, clip, area );
            }

            g.setClip( clip[0], clip[1], clip[2], clip[3] );
            WidgetServices.engine.trace( "MINIMAL_PAINT", (String)null, 7, 2, this.getStateCode() );
         }
      } else {
         WidgetServices.engine.trace( "FULL_PAINT", (String)null, 7, 1, this.getStateCode() );
         painted = true;
         this.fullPainted = true;
         if ( !this.fullScreen ) {
            // Unless fullScreen is set, the content area is cleared to white (0xFFFFFF) first.
            g.setColor( 16777215 );
            g.fillRect( this.scrollOffset, this.scrollY, this.childX, this.childY );
         }

         this.rootLayer.paint( g );
         if ( current != null ) {
            // The focused item is drawn again over the root group only on request or when it is a
            // DropdownList.
            if ( this.paintChildOnce || current instanceof DropdownList ) {
               current.paint( g );
            }

            this.paintChildOnce = false;
         }

         if ( this.overlay != null ) {
            this.paintOverlay( g, this.overlay );
         }

         if ( this.scrollBar != null ) {
            this.scrollBar.paint( g );
         }

         WidgetServices.engine.trace( "FULL_PAINT", (String)null, 7, 2, this.getStateCode() );
      }

      // Remembered state for the next paint's comparisons: the focused item, and that a paint has
      // now happened.
      this.lastCurrent = current;
      this.pendingFull = false;
      this.repainted = true;
      this.needsFullPaint = false;
      // The menu is painted after the content and overlay so it covers the bottom of the screen.
      if ( this.menu != null ) {
         WidgetServices.engine.trace( this.getStateName(), (String)null, 8, 1, this.getStateCode() );
         this.paintMenu( g );
         WidgetServices.engine.trace( this.getStateName(), (String)null, 8, 2, this.getStateCode() );
      }

      WidgetServices.engine.trace( this.getStateName(), (String)null, 5, 2, this.getStateCode() );
      if ( alertPending == 1 ) {
         this.paintAlert( g );
      }

      // Return objects not collected by takeReturnObjects by now are dropped, and this paint's
      // registered children are cleared.
      this.attributes.remove( "WELTALIN_RET_OBJECT" );
      this.childAdded = false;
      this.children.removeAll();
      // True only when the full-paint branch ran.
      return painted;
   }

   /**
    * Draws one widget inside the content clip; for a widget inside the overlay the caller's
    * original clip is restored for the draw and the content clip re-applied after.
    */
   private void paintItem( GfxContext g, Widget current, int[] clip, int[] nc ) {
      boolean clipped = false;
      if ( this.overlay != null && this.overlay instanceof ComponentGroup ) {
         clipped = ( (ComponentGroup)this.overlay ).containsChild( current );
      }

      // widgets inside the overlay are painted outside the content area
      if ( clipped ) {
         g.setClip( clip[0], clip[1], clip[2], clip[3] );
      }

      current.paint( g );
      if ( clipped ) {
         g.clipRect( nc[0], nc[1], nc[2], nc[3] );
      }

   }

   private void paintMenu( GfxContext g ) {
      // The menu sits at the bottom of the visible area: scrollY 100, childY 320 and menu height
      // 40 put it at 380; its height is published as Widget.bottomPadding.
      this.menu.setPosition( 0, this.scrollY + this.childY - this.menu.height );
      Widget.bottomPadding = this.menu.height;
      this.menu.paint( g );
   }

   public final void resetScroll() {
      this.scrollY = 0;
      this.scrollOffset = 0;
   }

   private void paintOverlay( GfxContext g, Widget o ) {
      // Placed at the current scroll so the overlay stays at the top of the screen while the
      // content scrolls.
      o.setPosition( 0, this.scrollY );
      if ( this.needsLayout ) {
         this.overlay.layout();
      }

      o.paint( g );
   }

   /**
    * Reports when focus should stay put so the view scrolls inside the current item: for up (203)
    * when the item's top is above the view and it is taller than the area below the margin; for
    * down (204) when its bottom is below the view and it is that tall. Other keys are never
    * blocked.
    */
   private boolean isScrollBlocked( int cmd ) {
      Widget current = this.navigator.currentItem();
      if ( current == null ) {
         return false;
      }

      int vh = this.childY - ( this.menu == null ? 0 : this.menu.height );
      if ( cmd == 203 ) {
         if ( current.posY - Widget.marginTop < this.scrollY && current.height > vh - Widget.marginTop ) {
            return true;
         }
      } else if ( cmd == 204 ) {
         if ( current.posY + current.height <= this.scrollY + vh ) {
            return false;
         }

         if ( current.height > vh - Widget.marginTop ) {
            return true;
         }
      }

      return false;
   }

   private Widget findItem( int cmd ) {
      return this.rootLayer.findChildAt( cmd );
   }

   /**
    * When focus did not move, the item may set the scroll itself through
    * mapKeyCode, and when it returns -1 the view scrolls by a fifth of the visible height, kept
    * inside the root height.
    */
   private void adjustScroll( int keyCode, boolean focusMoved ) {
      if ( this.navigator == null ) {
         return;
      }

      int vh = this.childY - ( this.menu == null ? 0 : this.menu.height );
      Widget item = this.navigator.currentItem();
      if ( !focusMoved ) {
         int newY = -1;
         if ( item == null ) {
            item = this.findItem( keyCode );
         }

         if ( item != null ) {
            newY = item.mapKeyCode( keyCode );
         }

         if ( newY == -1 ) {
            // no focus change: scroll by a fifth of the visible height
            if ( keyCode == 203 ) {
               // With vh 280 the step is 56 pixels.
               this.scrollY -= vh * 1 / 5;
            } else if ( keyCode == 204 && this.scrollY + vh < this.rootLayer.height + this.rootLayer.posY ) {
               this.scrollY += vh * 1 / 5;
            }

            // Clamps so the view does not pass the bottom of the root group, then not above 0;
            // when the root is shorter than the view, the clamp to 0 wins.
            if ( this.scrollY + vh > this.rootLayer.height + this.rootLayer.posY ) {
               this.scrollY = this.rootLayer.height + this.rootLayer.posY - vh;
            }

            if ( this.scrollY < 0 ) {
               this.scrollY = 0;
               return;
            }
         } else {
            // A value other than -1 from the item's mapKeyCode becomes the scroll position
            // directly.
            this.scrollY = newY;
         }

         return;
      }

      // After a focus move, scrolling is adjusted only when Widget.isAlwaysEnabled() holds.
      if ( item == null || !Widget.isAlwaysEnabled() ) {
         return;
      }

      // An item taller than the visible area is shown from its top for a non-key move; up jumps to
      // its top if that is below the view, else scrolls a fifth of vh; down jumps likewise, else
      // scrolls a fifth of the area below the margin while the item's bottom is still hidden.
      if ( item.height > vh - Widget.marginTop ) {
         if ( keyCode == -10000 ) {
            this.scrollY = item.posY - Widget.marginTop;
         } else if ( keyCode == 203 ) {
            if ( item.posY - Widget.marginTop > this.scrollY ) {
               this.scrollY = item.posY - Widget.marginTop;
            } else {
               this.scrollY -= vh / 5;
            }
         } else if ( keyCode == 204 ) {
            if ( item.posY - Widget.marginTop > this.scrollY ) {
               this.scrollY = item.posY - Widget.marginTop;
            } else if ( this.scrollY + vh - Widget.marginTop < item.height + item.posY ) {
               this.scrollY += ( vh - Widget.marginTop ) / 5;
            }
         }

         if ( this.scrollY < 0 ) {
            this.scrollY = 0;
         }

         return;
      }

      // An item that fits: scroll to 0 when its bottom fits in the first screen, else just far
      // enough to bring its bottom or top into view. With vh 280, margin 0, an item at 400 of
      // height 50 and scrollY 0, scrollY becomes 450 - 280 = 170.
      if ( item.posY + item.height < vh - Widget.marginTop ) {
         this.scrollY = 0;
      } else if ( item.height > vh - Widget.marginTop ) {
         this.scrollY = item.posY - Widget.marginTop;
      } else if ( item.posY + item.height > this.scrollY + vh ) {
         this.scrollY = item.posY + item.height - vh;
      } else if ( item.posY < this.scrollY + Widget.marginTop ) {
         this.scrollY = item.posY - Widget.marginTop;
      }

      if ( this.scrollY < 0 ) {
         this.scrollY = 0;
      }

      Widget.viewLeft = this.scrollOffset;
      Widget.viewTop = this.scrollY;
   }

   /**
    * Routes a key to the alert or menu, or to the focused item; when the item does not consume it
    * (handleKey not 1), codes 201 to 204 move focus by item and group index and 205 may queue a
    * return object. Returns 1 when handled.
    */
   public final int handleKey( int keyCode, boolean toAlertOrMenu ) {
      boolean scrolled = false;
      int handled = 0;
      if ( toAlertOrMenu ) {
         if ( this.alert != null && this.alert.visible ) {
            handled = this.alert.handleKey( keyCode );
         } else if ( this.menu != null && this.menu.handleKey( keyCode ) != 0 ) {
            handled = 1;
         }
      } else {
         Widget current = this.navigator.currentItem();
         if ( current == null || current.handleKey( keyCode ) != 1 ) {
            if ( WidgetServices.engine.isCancelled() ) {
               if ( this.animated ) {
                  this.keyMode = 1;
               } else {
                  this.keyMode = 2;
               }
            } else {
               this.keyMode = 0;
            }

            // col is the navigator's item index and row its group index; each arrow shifts one of
            // them before asking the navigator, which reports whether focus moved.
            int col = this.navigator.itemIndex;
            int row = this.navigator.groupIndex;
            switch ( this.keyMode ) {
               case 2:
                  // up/down act as left/right
                  if ( keyCode == 203 ) {
                     keyCode = 201;
                     break;
                  }

                  if ( keyCode == 204 ) {
                     keyCode = 202;
                  }
                  break;
               default:
                  break;
            }

            if ( keyCode == 203 ) {
               // When the current item is taller than the view, focus stays and adjustScroll
               // scrolls inside it instead.
               if ( !this.isScrollBlocked( keyCode ) ) {
                  scrolled = this.navigator.focusAt( col, --row, 203 );
               }

               this.adjustScroll( keyCode, scrolled );
               handled = 1;
            } else if ( keyCode == 204 ) {
               if ( !this.isScrollBlocked( keyCode ) ) {
                  scrolled = this.navigator.focusAt( col, ++row, 204 );
               }

               this.adjustScroll( keyCode, scrolled );
               handled = 1;
            } else if ( keyCode == 201 ) {
               if ( !this.isScrollBlocked( keyCode ) ) {
                  scrolled = this.navigator.focusAt( --col, row, 201 );
               }

               this.adjustScroll( keyCode, scrolled );
               handled = 1;
            } else if ( keyCode == 202 ) {
               if ( !this.isScrollBlocked( keyCode ) ) {
                  scrolled = this.navigator.focusAt( ++col, row, 202 );
               }

               this.adjustScroll( keyCode, scrolled );
               handled = 1;
            } else if ( keyCode == 205 ) {
               // An activation key on a widget with event bit 8 queues an entry under
               // WELTALIN_RET_OBJECT; takeReturnObjects hands these out, and paint clears any left
               // over.
               if ( current != null && ( current.eventMask & 8 ) != 0 ) {
                  ReturnObject entry = new ReturnObject();
                  entry.name = current.text;
                  // count holds the key code and index the event bit that matched.
                  entry.count = keyCode;
                  entry.index = 8;
                  Vector results = (Vector)this.attributes.get( "WELTALIN_RET_OBJECT" );
                  if ( results == null ) {
                     results = new Vector();
                  }

                  results.addElement( entry );
                  this.attributes.put( "WELTALIN_RET_OBJECT", results );
               }

               handled = 1;
            }
         } else {
            handled = 1;
         }
      }

      if ( handled == 1 ) {
         this.repainted = true;
      }

      return handled;
   }

   /**
    * Gives the focused item first refusal: getPriority returning 1 marks the key handled without
    * calling handleKey; keys for the alert or menu skip this check.
    */
   public final int dispatchKey( int keyCode, boolean toAlertOrMenu ) {
      Widget current;
      int handled;
      if ( toAlertOrMenu || ( current = this.navigator.currentItem() ) == null || current.getPriority( keyCode ) != 1 ) {
         handled = this.handleKey( keyCode, toAlertOrMenu );
      } else {
         handled = 1;
      }

      if ( handled == 1 ) {
         this.repainted = true;
      }

      return handled;
   }

   /**
    * The widget becomes the overlay; unless keepOwner is 1, its earlier owner is put back.
    */
   public final void replaceCurrent( Widget w, int keepOwner ) {
      MobiletScreen old = w.owner;
      this.setChild( w );
      switch ( keepOwner ) {
         case 1:
            break;
         default:
            w.owner = old;
      }

   }

   /**
    * Makes w the overlay, binds its children if it is a group, and flags the navigator for a
    * rebuild.
    */
   public final void setChild( Widget w ) {
      w.owner = this;
      this.overlay = w;
      if ( w instanceof ComponentGroup ) {
         ( (ComponentGroup)w ).registerChildren( (ComponentGroup)w );
      }

      this.navigator.dirty = true;
   }

   public final void setFixed( int fixed ) {
      this.rootLayer.setInactive( fixed );
      // fixed 1 also sets fullScreen, which stops paint from clearing the background.
      this.fullScreen = fixed == 1;
   }

   public final void addAlert( TextValue message, Style skin, int trigger ) {
      // Replaces any current overlay with a text layout of the message.
      this.setChild( new TextLayout( message, -100, trigger, 0, skin, (Widget)null, (TextValue)null, 0 ) );
   }

   private void showAlert( TextValue message, int cmdMask ) {
      this.showDialog( message, cmdMask, new DefaultStyle(), 0, (TextValue)null, (TextValue)null );
   }

   public final void showDialog( TextValue message, int flags, Style skin, int iconType, TextValue title, TextValue buttonText ) {
      // Each call replaces the alert; the menu's skin is passed when a menu exists, and a null
      // skin falls back to DefaultStyle.
      this.alert = new AlertScreen();
      this.alert.iconType = iconType;
      this.alert.configure( flags, this.menu != null ? this.menu.skin : null, title != null ? title.value : null, buttonText != null ? buttonText.value : null );
      Style style = skin == null ? new DefaultStyle() : skin;
      this.alert.setSkin( style );
      this.alert.showMessage( TextValue.toStr( message ) );
   }

   public final void showMessage( TextValue message ) {
      this.showAlert( message, 1 );
   }

   public final Widget getCommandByKey( TextValue key ) {
      // Hashtable lookup by the key's string form; null when nothing is stored under it.
      return (Widget)this.attributes.get( TextValue.toStr( key ) );
   }

   /**
    * Removes the queued list and copies it into an array in queue order; null when nothing was
    * queued since the last paint or take.
    */
   public final ReturnObject[] takeReturnObjects() {
      Vector m = (Vector)this.attributes.remove( "WELTALIN_RET_OBJECT" );
      if ( m == null ) {
         return null;
      } else {
         ReturnObject[] ret = new ReturnObject[m.size()];

         for ( int i = 0; i < m.size(); ++i ) {
            ret[i] = (ReturnObject)m.elementAt( i );
         }

         return ret;
      }
   }

   public final void setCursorPosition( int x, int y ) {
      if ( this.navigator != null ) {
         this.navigator.focusAt( x, y, -10000 );
      }

   }

   public final int getCursorX() {
      // -1 on either axis when there is no navigator.
      return this.navigator != null ? this.navigator.itemIndex : -1;
   }

   public final int getCursorY() {
      return this.navigator != null ? this.navigator.groupIndex : -1;
   }

   private static int toInt( boolean value ) {
      return value ? 1 : 0;
   }

   public final int canMoveUp() {
      return this.navigator != null ? toInt( this.navigator.hasPrevious() ) : 0;
   }

   public final int canMoveDown() {
      return this.navigator != null ? toInt( this.navigator.hasNext() ) : 0;
   }

   public final int hasScrollUp() {
      // 1 when an earlier group exists or the view is scrolled down at all.
      return this.navigator != null && this.navigator.hasPreviousGroup() ? 1 : ( this.navigator != null && this.scrollY > 0 ? 1 : 0 );
   }

   public final int hasScrollDown() {
      // Also 1 when the root group extends below the visible area: height 600, scrollY 0, childY
      // 320, overlay 30 and menu 40 give 600 > 250.
      return this.navigator != null && this.navigator.hasNextGroup() ? 1 : ( this.navigator != null && this.rootLayer.height > this.scrollY + this.childY - ( this.overlay == null ? 0 : this.overlay.height ) - ( this.menu == null ? 0 : this.menu.height ) ? 1 : 0 );
   }

   public final void dismissAlert() {
      this.alert.visible = false;
   }

   /**
    * Type 1 reaches only the scroll bar. Other types try the alert, then the menu unless the alert
    * returned 1, then the scroll bar, focused page, overlay, navigator and root group while the
    * result is still 0. Screen y becomes content y by adding scrollY; a page or navigator hit
    * yields 2, while overlay and root group hits leave 0.
    */
   public final int handlePointer( int x, int y, int type, int flags ) {
      int result = 0;
      if ( type != 1 ) {
         if ( this.alert != null && this.alert.visible ) {
            result = this.alert.queueEvent( x, y + this.scrollY );
         }

         if ( this.menu != null && result != 1 ) {
            result = this.menu.queueEvent( x, y + this.scrollY );
         }
      }

      if ( result == 0 && this.scrollBar != null ) {
         result = this.scrollBar.queueEvent( x, y + this.scrollY );
      }

      if ( type != 1 ) {
         if ( result == 0 ) {
            Widget current = this.getCurrentPage();
            if ( current != null ) {
               result = current.hitTest( x, y + this.scrollY, 0 );
            }

            if ( result > 0 ) {
               result = 2;
            }
         }

         int overlayHit = 0;
         if ( result == 0 && this.overlay != null ) {
            if ( this.overlay.hitTest( x, y + this.scrollY, flags ) > 0 ) {
               overlayHit = 1;
            }

            result = 0;
         }

         if ( overlayHit == 0 && result == 0 && this.navigator != null && this.navigator.handlePointer( x, y + this.scrollY ) > 0 ) {
            result = 2;
         }

         if ( overlayHit == 0 && result == 0 && this.rootLayer != null ) {
            this.rootLayer.hitTest( x, y + this.scrollY, flags );
            result = 0;
         }
      }

      return result;
   }

   private void initLayer() {
      this.scrollBar = new ScrollBar();
      this.scrollBar.owner = (MobiletScreen)this;
   }

   public final boolean write( DataOutputStream dos, StructFactory sf, Hashtable lookup ) throws Exception {
      // Always throws, so this screen cannot be written out.
      throw new Exception( "Seralization / Deserialization of graphics library not supported" );
   }

   public final void addChild( Widget w ) {
      this.children.add( w );
   }

   public final void addTopChild( Widget g ) {
      // Set even for a null widget, so the next forced needsRepaint still checks the registered
      // children.
      this.childAdded = true;
      if ( g != null ) {
         this.children.add( g );
      }

   }

   public final void setLocked( int locked ) {
      this.childLocked = locked == 1;
   }

   public final void setTransition( int total, int position, int step ) {
      this.scrollTotal = total;
      this.scrollPosition = position;
      this.scrollStep = step;
      // The state is applied at the next paint that has a scroll bar.
      this.scrollStatePending = true;
   }

   public static int isSupported() {
      // 1 on pointer devices, else 0.
      return WidgetServices.engine.hasPointerEvents() ? 1 : 0;
   }
}
