/*
 * Holds the settings tab's fixed pieces of UI as composable lambdas. Each one is built once, when
 * the class is first initialized, so every recomposition reuses the same function objects. Each
 * static field wraps a plain lambda with ComposableLambdaKt.composableLambdaInstance under its own
 * integer key, and the getters hand those objects to callers. Every lambda follows one shape:
 * unbox the changed flags, reject a null receiver where there is one, and record source
 * information. It then either draws its text or components or tells the composer to skip, with
 * trace events around the body only while a trace runs.
 */
package com.dalvorio.app.ui.screens;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.TextStyle;

import com.dalvorio.app.R;
import com.dalvorio.app.ui.components.DalvorioCardKt;
import com.dalvorio.app.ui.components.ScreenHeaderKt;
import com.dalvorio.app.ui.theme.ColorKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/** Cached composable lambdas of the settings tab that capture nothing. */
public final class ComposableSingletonsSettingsTabScreen {
    /**
     * The instance through which the getters are reached; the fields themselves are static, so all
     * callers share one set of lambdas.
     */
    public static final ComposableSingletonsSettingsTabScreen INSTANCE = new ComposableSingletonsSettingsTabScreen();

    /**
     * Lazy-list item that draws the screen header with the localized settings-tab title; the same
     * key is passed to traceEventStart below, so trace events line up with this lambda.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> headerItem = (Function3) ComposableLambdaKt.composableLambdaInstance(-2013635782,
            false, (Function3<LazyItemScope, Composer, Integer, Unit>) ($this$item, composer, changedBoxed) -> {
        // The flags arrive boxed as Integer through the generic Function3 signature; unboxing
        // gives a primitive for the bit tests below, and a null value here would throw, so callers
        // must always pass one.
        int changed = (int) changedBoxed;
        // Fails fast with a message naming the receiver if the lazy-item scope is null, before
        // anything is recorded in the composer.
        Intrinsics.checkNotNullParameter($this$item, "$this$item");
        // Attaches a source-location string to the current group for Compose tooling; it does not
        // change what is drawn.
        ComposerKt.sourceInformation(composer, "C121@6101L37,121@6073L66:SettingsTabScreen.kt#fmdibh");
        // Runs the body unless the flags say nothing changed and the composer allows skipping:
        // with changed equal to 16, changed & 0x11 is 16, so the first argument is false; with
        // changed 0 it is 0, so the header is drawn.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            // Tracing is guarded so that, when no trace is being recorded, the lambda pays only
            // for this check.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-2013635782, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$-2013635782.<anonymous> (SettingsTabScreen.kt:121)");
            }
            // The title string is resolved on each run through the composer, so a configuration
            // change that alters the resource shows up on recomposition; the second argument is
            // passed as null.
            ScreenHeaderKt.ScreenHeader(StringResources_androidKt.stringResource(R.string.tab_settings, composer, 0),
                    null, composer, 0, 2);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // A skipped body must still move the composer past this group, or later groups would
            // be read from the wrong slots.
            composer.skipToGroupEnd();
        }
        // Composable lambdas return Unit; the value carries nothing for the caller.
        return Unit.INSTANCE;
    });

    /**
     * Content with no receiver scope, so it takes only the composer and flags; it draws a single
     * "›" character in the secondary text color, sized with the theme's titleMedium style.
     */
    private static Function2<Composer, Integer, Unit> chevronText = (Function2) ComposableLambdaKt.composableLambdaInstance(-393892276,
            false, (Function2<Composer, Integer, Unit>) (composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        ComposerKt.sourceInformation(composer, "C170@9427L10,170@9395L85:SettingsTabScreen.kt#fmdibh");
        // Tests changed & 3 against 2, rather than 0x11 against 16 as the receiver-taking lambdas
        // do; with changed 2 the test is false and the body may be skipped, with changed 0 it
        // runs.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-393892276, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$-393892276.<anonymous> (SettingsTabScreen.kt:170)");
            }
            // Typography is read from MaterialTheme through the current composer, so the chevron
            // follows whatever theme encloses the call site.
            TextStyle titleMedium = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable)
                    .getTitleMedium();
            TextKt.Text__4IGK_g("›", null, ColorKt.getDalvorioTextSecondary(), 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, titleMedium, composer, 390, 0, 65530);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Column content of the auto-backup card: a title in titleMedium, then a body line in
     * bodySmall and the secondary text color, stacked in that order by the enclosing column.
     */
    private static Function3<ColumnScope, Composer, Integer, Unit> autoBackupCardContent = (Function3) ComposableLambdaKt.composableLambdaInstance(1014008927,
            false, (Function3<ColumnScope, Composer, Integer, Unit>) ($this$DalvorioCard, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        Intrinsics.checkNotNullParameter($this$DalvorioCard, "$this$DalvorioCard");
        ComposerKt.sourceInformation(composer,
                "C184@9957L51,184@10032L10,184@9952L103,185@10081L50,185@10185L10,185@10076L130:SettingsTabScreen.kt#fmdibh");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1014008927, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$1014008927.<anonymous> (SettingsTabScreen.kt:184)");
            }
            // The title looks up the typography on its own rather than sharing a value with the
            // body call, because the two use different styles from it.
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.settings_auto_backup_title, composer,
                    0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getTitleMedium(), composer, 0,
                    0, 65534);
            // The body passes the secondary color explicitly, which is why its flag and mask
            // arguments differ from those of the title call above.
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.settings_auto_backup_body, composer,
                    0), null, ColorKt.getDalvorioTextSecondary(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
                    0, null, MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getBodySmall(),
                    composer, 384, 0, 65530);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Lazy-list item that wraps the auto-backup title and body in a DalvorioCard.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> autoBackupItem = (Function3) ComposableLambdaKt.composableLambdaInstance(-1321874701,
            false, (Function3<LazyItemScope, Composer, Integer, Unit>) ($this$item, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        Intrinsics.checkNotNullParameter($this$item, "$this$item");
        ComposerKt.sourceInformation(composer, "C183@9918L306:SettingsTabScreen.kt#fmdibh");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1321874701, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$-1321874701.<anonymous> (SettingsTabScreen.kt:183)");
            }
            // Reads autoBackupCardContent from the static field only when the item runs, after
            // class initialization has assigned it, so the card always receives the same cached
            // content; the first argument is left null.
            DalvorioCardKt.DalvorioCard(null, ComposableSingletonsSettingsTabScreen.autoBackupCardContent, composer, 48, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Row content for a Button that shows the localized save label from device_name_save.
     */
    private static Function3<RowScope, Composer, Integer, Unit> saveButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(1228152465,
            false, (Function3<RowScope, Composer, Integer, Unit>) ($this$Button, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        Intrinsics.checkNotNullParameter($this$Button, "$this$Button");
        ComposerKt.sourceInformation(composer, "C209@11726L41,209@11721L47:SettingsTabScreen.kt#fmdibh");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1228152465, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$1228152465.<anonymous> (SettingsTabScreen.kt:209)");
            }
            // No text style is passed, unlike the section and card titles, which take titleMedium.
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.device_name_save, composer, 0), null,
                    0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Row content for an OutlinedButton with the cancel label from device_name_cancel; apart from
     * the receiver scope and string, it matches the save content.
     */
    private static Function3<RowScope, Composer, Integer, Unit> cancelButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-218967729,
            false, (Function3<RowScope, Composer, Integer, Unit>) ($this$OutlinedButton, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        Intrinsics.checkNotNullParameter($this$OutlinedButton, "$this$OutlinedButton");
        ComposerKt.sourceInformation(composer, "C211@11920L43,211@11915L49:SettingsTabScreen.kt#fmdibh");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-218967729, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$-218967729.<anonymous> (SettingsTabScreen.kt:211)");
            }
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.device_name_cancel, composer, 0),
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0,
                    131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Row content for a TextButton with the edit label from device_name_edit, built the same way
     * as the save and cancel labels.
     */
    private static Function3<RowScope, Composer, Integer, Unit> editButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-1996392801,
            false, (Function3<RowScope, Composer, Integer, Unit>) ($this$TextButton, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
        ComposerKt.sourceInformation(composer, "C219@12308L41,219@12303L47:SettingsTabScreen.kt#fmdibh");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1996392801, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$-1996392801.<anonymous> (SettingsTabScreen.kt:219)");
            }
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.device_name_edit, composer, 0), null,
                    0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Lazy-list item that draws only the permissions section heading in titleMedium; whatever
     * follows the heading comes from other items.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> permissionsSectionItem = (Function3) ComposableLambdaKt.composableLambdaInstance(-300898952,
            false, (Function3<LazyItemScope, Composer, Integer, Unit>) ($this$item, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        Intrinsics.checkNotNullParameter($this$item, "$this$item");
        ComposerKt.sourceInformation(composer, "C258@14179L53,258@14256L10,258@14174L105:SettingsTabScreen.kt#fmdibh");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-300898952, changed, -1,
                        "com.dalvorio.app.ui.screens.ComposableSingletons$SettingsTabScreenKt.lambda$-300898952.<anonymous> (SettingsTabScreen.kt:258)");
            }
            TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(R.string.settings_permissions_section,
                    composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getTitleMedium(), composer, 0,
                    0, 65534);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Each getter is named after its lambda's key, with a leading minus written as an underscore:
     * this one returns the lambda built with key -1321874701. They return the cached object
     * itself, so repeated calls give the same instance.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_1321874701$app_release() {
        return autoBackupItem;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1996392801$app_release() {
        return editButtonContent;
    }

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_2013635782$app_release() {
        return headerItem;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_218967729$app_release() {
        return cancelButtonContent;
    }

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_300898952$app_release() {
        return permissionsSectionItem;
    }

    /**
     * Returns a Function2, not a Function3, because the chevron lambda has no receiver scope.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_393892276$app_release() {
        return chevronText;
    }

    public final Function3<ColumnScope, Composer, Integer, Unit> getLambda$1014008927$app_release() {
        return autoBackupCardContent;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1228152465$app_release() {
        return saveButtonContent;
    }
}
