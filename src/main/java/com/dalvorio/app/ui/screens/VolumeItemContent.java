/*
 * Renders one row of a lazy list of volumes. The boxed four-argument invoke unboxes its arguments,
 * and the typed invoke decides whether the row can be skipped. Otherwise it draws a VolumeCard for
 * the VolumeUiState at that index. The job state, both marking strings and the callback are
 * captured at construction and passed unchanged to every card.
 */
package com.dalvorio.app.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.dalvorio.app.core.model.RunState;
import com.dalvorio.app.ui.VolumeUiState;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class VolumeItemContent
        implements Function4 {
    private final List items;
    private final RunState jobState;
    private final String markingInProgress;
    private final String markingFailedFor;
    private final Function1 onMarkDrive;

    public VolumeItemContent(List items,
            RunState jobState, String markingInProgress, String markingFailedFor, Function1 onMarkDrive) {
        this.items = items;
        this.jobState = jobState;
        this.markingInProgress = markingInProgress;
        this.markingFailedFor = markingFailedFor;
        this.onMarkDrive = onMarkDrive;
    }

    @Override
    public Object invoke(Object itemsScope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) itemsScope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope itemsScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Record which arguments changed since the last composition
        int dirty = changed;
        // When the mask 6 of changed is zero, the caller left the scope's status open, so the
        // composer compares it and records 4 for changed or 2 for same. The mask 0x30 does the
        // same for index with 32 or 16.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(itemsScope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The mask 0x93 keeps the bits for 1, 2, 16 and 128, and the body is skipped only when
        // they equal 146. For example, dirty 18 (scope and index both unchanged) still runs
        // because bit 128 is clear. The captured fields never enter dirty.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // An index outside items throws, and an element that is not a VolumeUiState fails the
            // cast.
            VolumeUiState volume = (VolumeUiState) items.get(index);
            composer.startReplaceGroup(-1048581486);
            ComposerKt.sourceInformation(composer, "C*111@5156L270:HomeTabScreen.kt#fmdibh");
            HomeTabScreenKt.VolumeCard(volume, jobState, markingInProgress, markingFailedFor, onMarkDrive, composer,
                    0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // Skipping keeps the card composed last time.
        composer.skipToGroupEnd();
    }
}
