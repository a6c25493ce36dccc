package apollo.queries;

import com.apollographql.apollo.api.internal.ResponseReader;

/**
 * CometsDataMapper creates one per read and passes itself in.
 */
public class CometListReader implements ResponseReader.ListReader<CometsQuery.Comet2> {

    public final CometsQuery.CometsData.CometsDataMapper mapper;

    public CometListReader(CometsQuery.CometsData.CometsDataMapper mapper) {
        this.mapper = mapper;
    }

    // Each list item is a comet object, read with the mapper's shared comet mapper.
    @Override
    public CometsQuery.Comet2 read(ResponseReader.ListItemReader listItemReader) {
        return listItemReader.readObject(new ResponseReader.ObjectReader<CometsQuery.Comet2>() {
            @Override
            public CometsQuery.Comet2 read(ResponseReader reader) {
                return mapper.comet2FieldMapper.map(reader);
            }
        });
    }
}
