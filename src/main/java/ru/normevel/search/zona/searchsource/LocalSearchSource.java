package ru.normevel.search.zona.searchsource;

import ru.normevel.core.utils.ConstValueProvider;

public class LocalSearchSource extends AbstractSearchSource {
    public LocalSearchSource(int port) {
        super(ConstValueProvider.str("http://127.0.0.1:" + port));
    }

    @Override
    public String makeActorPhotoUrl(long actorId) {
        return String.format("http://st.kinopoisk.ru/images/actor_iphone/iphone360_%s.jpg",
                actorId);
    }

    @Override
    public String makePreviewUrl(int fileNo, boolean midPreview) {
        // midPreview is ignored, so both preview sizes share one pattern.
        return String.format("http://st.kinopoisk.ru/images/film_iphone/iphone360_%s.jpg",
                fileNo);
    }

    @Override
    public String makeBigImgUrl(int fileNo) {
        throw new UnsupportedOperationException("makeBigImgUrl() yet not support");
    }
}
