package apollo.queries;

import f1.l_2;

/**
 * CometsDataMapper creates one per read and passes itself in.
 */
public class CometListReader implements l_2.a_2<CometsQuery.Comet2> {

    public final CometsQuery.CometsData.CometsDataMapper mapper;

    public CometListReader(CometsQuery.CometsData.CometsDataMapper mapper) {
        this.mapper = mapper;
    }
}
