/*
 * Loads a shape appearance state list from an XML selector resource and answers, for a given
 * drawable state array, which ShapeAppearanceModel applies. inflate and parseItems read each
 * item's shape resource ids and state attributes into an HdcPortPreference builder, whose snapshot
 * becomes an instance. The constructor and copy move the same fields into and out of that builder.
 * A lookup picks the first matching state set. When corner selectors are present, it then replaces
 * each corner size with the size that selector gives for the same state.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import com.dalbelix.app.x86_64.R;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParserException;

public final class StateListColor implements StatefulResource {
   /**
    * Number of valid entries in stateSets and states, which are parallel arrays: entry i's state
    * set selects states[i].
    */
   public final int stateCount;
   public final int[][] stateSets;
   /**
    * Optional per-corner selectors: tintList, alphaList, strokeList and scaleList set the
    * top-left, top-right, bottom-left and bottom-right corner size in that order. A null selector
    * leaves that corner as the chosen model has it.
    */
   public final StateListSelector tintList;
   public final StateListSelector alphaList;
   public final StateListSelector strokeList;
   public final StateListSelector scaleList;
   public final com.google.android.material.shape.ShapeAppearanceModel[] states;
   /**
    * Model used by createMergedState as the base when no particular state is given.
    */
   public final com.google.android.material.shape.ShapeAppearanceModel defaultState;

   /**
    * Takes each field from the builder by cast. The builder's field names do not match the roles
    * they fill here, and a holder of the wrong type throws ClassCastException.
    */
   public StateListColor(HdcPortPreference builder) {
      this.stateCount = builder.stateCountOrShownPort;
      this.defaultState = (com.google.android.material.shape.ShapeAppearanceModel)builder.defaultSpecOrActivity;
      this.stateSets = (int[][])builder.stateSetsOrRowView;
      this.states = (com.google.android.material.shape.ShapeAppearanceModel[])builder.specsOrHelpView;
      this.tintList = (StateListSelector)builder.adbCommandView;
      this.alphaList = (StateListSelector)builder.shellCommandView;
      this.strokeList = (StateListSelector)builder.profile;
      this.scaleList = (StateListSelector)builder.portDialog;
   }

   /**
    * Returns null when the attribute has no resource or points to a resource whose type is not
    * xml, so callers must handle null.
    */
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
            // Skips to the first START_TAG (2), stopping at END_DOCUMENT (1) so a document without
            // elements ends the loop.
            while((type = parser.next()) != 2 && type != 1) {
            }

            if (type != 2) {
               throw new XmlPullParserException("No start tag found");
            }

            // A root element other than selector adds no items to the builder.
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
      // Items are direct children of the selector, one level below its depth.
      int baseDepth = parser.getDepth() + 1;

      while(true) {
         int type;
         int depth;
         do {
            do {
               // Stops at END_DOCUMENT or at the END_TAG that closes the selector. The inner loops
               // skip non-start events and elements nested deeper than an item.
               if ((type = parser.next()) == 1 || (depth = parser.getDepth()) < baseDepth && type == 3) {
                  return;
               }
            } while(type != 2);
         } while(depth > baseDepth);

         if (parser.getName().equals("item")) {
            TypedArray a;
            // With a theme, theme attribute references in the item resolve; without one, only
            // plain resource values are read.
            if (theme == null) {
               a = context.getResources().obtainAttributes(attributeSet, AttrSet.STATE_ATTRS);
            } else {
               a = theme.obtainStyledAttributes(attributeSet, AttrSet.STATE_ATTRS, 0, 0);
            }

            int androidColor = a.getResourceId(0, 0);
            int appColor = a.getResourceId(1, 0);
            // Indexes 0 and 1 of STATE_ATTRS are passed as the shape appearance and overlay
            // resource ids of the Material builder.
            com.google.android.material.shape.ShapeAppearanceModel drawable = com.google.android.material.shape.ShapeAppearanceModel.builder(context, androidColor, appColor).build();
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

            // trimStateSet drops the unused tail. For example, an item with shapeAppearance,
            // state_pressed true and state_enabled false fills two of three slots and becomes
            // {pressed id, -enabled id}.
            stateSpec = StateSet.trimStateSet(stateSpec, specCount);
            // Items are registered in document order and lookups take the first match, so more
            // specific items must come before general ones.
            builder.register(stateSpec, drawable);
         }
      }
   }

   /**
    * Without selectors the stored default model itself is returned. Otherwise a new model is built
    * from it, with each present selector's default corner size.
    */
   public final com.google.android.material.shape.ShapeAppearanceModel createMergedState() {
      com.google.android.material.shape.ShapeAppearanceModel base = this.defaultState;
      StateListSelector scale = this.scaleList;
      StateListSelector stroke = this.strokeList;
      StateListSelector alpha = this.alphaList;
      StateListSelector tint = this.tintList;
      if (tint == null && alpha == null && stroke == null && scale == null) {
         return base;
      } else {
         ShapeAppearanceModel.Builder builder = base.toBuilder();
         if (tint != null) {
            builder.setTopLeftCornerSize(tint.defaultState);
         }

         if (alpha != null) {
            builder.setTopRightCornerSize(alpha.defaultState);
         }

         if (stroke != null) {
            builder.setBottomLeftCornerSize(stroke.defaultState);
         }

         if (scale != null) {
            builder.setBottomRightCornerSize(scale.defaultState);
         }

         return builder.build();
      }
   }

   @Override
   public final boolean isStateful() {
      // Stateful when the list has more than one entry or any corner selector has more than one.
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
   public final com.google.android.material.shape.ShapeAppearanceModel[] getChildren() {
      return this.states;
   }

   @Override
   public final com.google.android.material.shape.ShapeAppearanceModel withScale(float scale) {
      // Scales each corner of the merged model when sizes are resolved; an 8 px corner with scale
      // 0.5 resolves to 4 px for the same bounds.
      return this.createMergedState().withTransformedCornerSizes(size -> bounds -> size.getCornerSize(bounds) * scale);
   }

   @Override
   public final com.google.android.material.shape.ShapeAppearanceModel getStateDrawable(int[] state) {
      int index = -1;

      // Takes the first entry whose state set matches, so registration order decides between
      // overlapping entries.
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

         // Against the empty wild card, only entries with no required (positive) states match,
         // such as an item with no state attributes or only false ones.
         for(int temp = 0; temp < this.stateCount; ++temp) {
            if (StateSet.stateSetMatches(this.stateSets[temp], wildCard)) {
               index = temp;
               break;
            }
         }
      }

      com.google.android.material.shape.ShapeAppearanceModel result = this.states[index];
      StateListSelector scale = this.scaleList;
      StateListSelector stroke = this.strokeList;
      StateListSelector alpha = this.alphaList;
      StateListSelector tint = this.tintList;
      if (tint == null && alpha == null && stroke == null && scale == null) {
         return result;
      } else {
         // Corner selectors are resolved against the same state array, so each corner follows the
         // state independently of the chosen model.
         ShapeAppearanceModel.Builder builder = result.toBuilder();
         if (tint != null) {
            builder.setTopLeftCornerSize(tint.findState(state));
         }

         if (alpha != null) {
            builder.setTopRightCornerSize(alpha.findState(state));
         }

         if (stroke != null) {
            builder.setBottomLeftCornerSize(stroke.findState(state));
         }

         if (scale != null) {
            builder.setBottomRightCornerSize(scale.findState(state));
         }

         return builder.build();
      }
   }

   @Override
   public final com.google.android.material.shape.ShapeAppearanceModel mutate() {
      // Returns the same default model object when there are no corner selectors, so the result is
      // not always a new instance.
      return this.createMergedState();
   }

   /**
    * Builds a fresh builder from this list. The outer arrays are new with the original lengths and
    * only the first stateCount entries copied, while inner state set arrays, models and selectors
    * are shared.
    */
   public final HdcPortPreference copy() {
      HdcPortPreference builder = new HdcPortPreference();
      builder.stateCountOrShownPort = this.stateCount;
      builder.defaultSpecOrActivity = this.defaultState;
      builder.stateSetsOrRowView = new int[this.stateSets.length][];
      builder.specsOrHelpView = new com.google.android.material.shape.ShapeAppearanceModel[this.states.length];
      System.arraycopy(this.stateSets, 0, builder.stateSetsOrRowView, 0, builder.stateCountOrShownPort);
      System.arraycopy(this.states, 0, builder.specsOrHelpView, 0, builder.stateCountOrShownPort);
      builder.adbCommandView = this.tintList;
      builder.shellCommandView = this.alphaList;
      builder.profile = this.strokeList;
      builder.portDialog = this.scaleList;
      return builder;
   }
}
