/*
 * Uses the remote entity host for Solr queries and builds image URLs from patterns over a
 * configured domain. Actor photos, both preview sizes and big images all pass their id to
 * makePreviewUrlInternal, which fills in the server number, folder and id.
 */
package ru.normevel.search.zona.searchsource;

import ru.normevel.core.utils.IValueProvider;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

public class RemoteSearchSource extends AbstractSearchSource {

    /**
     * Each pattern has three %s slots: the server number right after "img", then the folder, then
     * the file id.
     */
    private static final IValueProvider<String> ACTOR_PHOTO_URL = ComplexVariable.create("http://img%s.", Variable.ZONA_RU, "/images/actor/%s/%s.jpg");
    private static final IValueProvider<String> PREVIEW_PATTERN = ComplexVariable.create("http://img%s.", Variable.ZONA_RU, "/images/film_160/%s/%s.jpg");
    private static final IValueProvider<String> PREVIEW_PATTERN_MP = ComplexVariable.create("http://img%s.", Variable.ZONA_RU, "/images/film_240/%s/%s.jpg");
    private static final IValueProvider<String> BIG_IMG = ComplexVariable.create("http://img%s.", Variable.ZONA_RU, "/images/film_big/%s/%s.jpg");

    public RemoteSearchSource() {
        super(Variable.SEARCH_ENTITY_HOST);
    }

    @Override
    public String makeActorPhotoUrl(long actorId) {
        return makePreviewUrlInternal(ACTOR_PHOTO_URL.getValue(), actorId);
    }

    @Override
    public String makePreviewUrl(int fileNo, boolean midPreview) {
        return makePreviewUrlInternal(
                midPreview ? PREVIEW_PATTERN_MP.getValue() : PREVIEW_PATTERN.getValue(),
                fileNo);
    }

    @Override
    public String makeBigImgUrl(int fileNo) {
        return makePreviewUrlInternal(BIG_IMG.getValue(), fileNo);
    }

    // Image server number (1-4), thousands folder, then the id itself
    private static String makePreviewUrlInternal(String pattern, long previewId) {
        return String.format(
                pattern,
                Long.toString(previewId % 4 + 1),
                Long.toString(previewId / 1000),
                Long.toString(previewId));
    }
}
