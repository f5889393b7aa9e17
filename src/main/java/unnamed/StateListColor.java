package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import com.dalbelix.app.x86_64.R;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParserException;

public final class StateListColor implements StatefulResource {
   public final int stateCount;
   public final int[][] stateSets;
   public final StateListSelector tintList;
   public final StateListSelector alphaList;
   public final StateListSelector strokeList;
   public final StateListSelector scaleList;
   public final CornerSpec[] states;
   public final CornerSpec defaultState;

   public StateListColor(HdcPortPreference builder) {
      this.stateCount = builder.count;
      this.defaultState = (CornerSpec)builder.host;
      this.stateSets = (int[][])builder.slots;
      this.states = (CornerSpec[])builder.owners;
      this.tintList = (StateListSelector)builder.adbCommandView;
      this.alphaList = (StateListSelector)builder.shellCommandView;
      this.strokeList = (StateListSelector)builder.settings;
      this.scaleList = (StateListSelector)builder.dialog;
   }

   public static StateListColor inflate(Context context, TypedArray a, int index) {
      int resourceId = a.getResourceId(index, 0);
      if (resourceId == 0 || !Objects.equals(context.getResources().getResourceTypeName(resourceId), "xml")) {
         return null;
      }
      HdcPortPreference builder = new HdcPortPreference();
      builder.initHolders();

      try {
         XmlResourceParser parser = context.getResources().getXml(resourceId);
         Throwable failure = null;

         try {
            AttributeSet attrs = Xml.asAttributeSet(parser);

            int type;
            while((type = parser.next()) != 2 && type != 1) {
            }

            if (type != 2) {
               throw new XmlPullParserException("No start tag found");
            }

            if (parser.getName().equals("selector")) {
               parseItems(builder, context, parser, attrs, context.getTheme());
            }
         } catch (Throwable e) {
            failure = e;
            throw e;
         } finally {
            if (parser != null) {
               if (failure != null) {
                  try {
                     parser.close();
                  } catch (Throwable closeError) {
                     failure.addSuppressed(closeError);
                  }
               } else {
                  parser.close();
               }
            }

         }
      } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
         // Unreadable resource: fall back to an empty state list.
         builder.initHolders();
      }

      return builder.createSnapshot();
   }

   public static void parseItems(HdcPortPreference builder, Context context, XmlResourceParser parser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
      int baseDepth = parser.getDepth() + 1;

      while(true) {
         int type;
         int depth;
         do {
            do {
               if ((type = parser.next()) == 1 || (depth = parser.getDepth()) < baseDepth && type == 3) {
                  return;
               }
            } while(type != 2);
         } while(depth > baseDepth);

         if (parser.getName().equals("item")) {
            TypedArray a;
            if (theme == null) {
               a = context.getResources().obtainAttributes(attributeSet, AttrSet.STATE_ATTRS);
            } else {
               a = theme.obtainStyledAttributes(attributeSet, AttrSet.STATE_ATTRS, 0, 0);
            }

            int androidColor = a.getResourceId(0, 0);
            int appColor = a.getResourceId(1, 0);
            CornerSpec drawable = CornerSpec.inflate(context, androidColor, appColor).build();
            a.recycle();
            int defStateAttr = attributeSet.getAttributeCount();
            int[] stateSpec = new int[defStateAttr];
            int specCount = 0;

            // Every attribute except the shape ones is a state; false values are stored negated.
            for(int index = 0; index < defStateAttr; ++index) {
               int attrResId = attributeSet.getAttributeNameResource(index);
               if (attrResId != R.attr.shapeAppearance && attrResId != R.attr.shapeAppearanceOverlay) {
                  boolean isStateSet = attributeSet.getAttributeBooleanValue(index, false);
                  int stateSetValue = isStateSet ? attrResId : -attrResId;
                  stateSpec[specCount++] = stateSetValue;
               }
            }

            stateSpec = StateSet.trimStateSet(stateSpec, specCount);
            builder.register(stateSpec, drawable);
         }
      }
   }

   public final CornerSpec createMergedState() {
      CornerSpec base = this.defaultState;
      StateListSelector scale = this.scaleList;
      StateListSelector stroke = this.strokeList;
      StateListSelector alpha = this.alphaList;
      StateListSelector tint = this.tintList;
      if (tint == null && alpha == null && stroke == null && scale == null) {
         return base;
      } else {
         StateItemBuilder builder = base.toBuilder();
         if (tint != null) {
            builder.tint = tint.defaultState;
         }

         if (alpha != null) {
            builder.alpha = alpha.defaultState;
         }

         if (stroke != null) {
            builder.stroke = stroke.defaultState;
         }

         if (scale != null) {
            builder.scale = scale.defaultState;
         }

         return builder.build();
      }
   }

   @Override
   public final boolean isStateful() {
      if (this.stateCount > 1) {
         return true;
      } else {
         StateListSelector stateList = this.tintList;
         if (stateList != null && stateList.stateCount > 1) {
            return true;
         } else {
            stateList = this.alphaList;
            if (stateList != null && stateList.stateCount > 1) {
               return true;
            } else {
               stateList = this.strokeList;
               if (stateList != null && stateList.stateCount > 1) {
                  return true;
               } else {
                  stateList = this.scaleList;
                  return stateList != null && stateList.stateCount > 1;
               }
            }
         }
      }
   }

   @Override
   public final CornerSpec[] getChildren() {
      return this.states;
   }

   @Override
   public final CornerSpec withScale(float scale) {
      return this.createMergedState().scaled(scale);
   }

   @Override
   public final CornerSpec getStateDrawable(int[] state) {
      int index = -1;

      for(int temp = 0; temp < this.stateCount; ++temp) {
         if (StateSet.stateSetMatches(this.stateSets[temp], state)) {
            index = temp;
            break;
         }
      }

      // No exact match: use the first wildcard entry.
      if (index < 0) {
         index = -1;
         int[] wildCard = StateSet.WILD_CARD;

         for(int temp = 0; temp < this.stateCount; ++temp) {
            if (StateSet.stateSetMatches(this.stateSets[temp], wildCard)) {
               index = temp;
               break;
            }
         }
      }

      CornerSpec result = this.states[index];
      StateListSelector scale = this.scaleList;
      StateListSelector stroke = this.strokeList;
      StateListSelector alpha = this.alphaList;
      StateListSelector tint = this.tintList;
      if (tint == null && alpha == null && stroke == null && scale == null) {
         return result;
      } else {
         StateItemBuilder builder = result.toBuilder();
         if (tint != null) {
            builder.tint = tint.findState(state);
         }

         if (alpha != null) {
            builder.alpha = alpha.findState(state);
         }

         if (stroke != null) {
            builder.stroke = stroke.findState(state);
         }

         if (scale != null) {
            builder.scale = scale.findState(state);
         }

         return builder.build();
      }
   }

   @Override
   public final CornerSpec mutate() {
      return this.createMergedState();
   }

   public final HdcPortPreference copy() {
      HdcPortPreference builder = new HdcPortPreference();
      builder.count = this.stateCount;
      builder.host = this.defaultState;
      builder.slots = new int[this.stateSets.length][];
      builder.owners = new CornerSpec[this.states.length];
      System.arraycopy(this.stateSets, 0, builder.slots, 0, builder.count);
      System.arraycopy(this.states, 0, builder.owners, 0, builder.count);
      builder.adbCommandView = this.tintList;
      builder.shellCommandView = this.alphaList;
      builder.settings = this.strokeList;
      builder.dialog = this.scaleList;
      return builder;
   }
}
