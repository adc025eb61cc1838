/*
 * Protobuf lite message with no declared fields. Parsing copies every field it reads, byte for
 * byte, into an unknown-fields buffer, and serializing writes that buffer back out, so a round
 * trip keeps the bytes unchanged. The builder builds up the same buffer, and merging two items
 * joins their buffers.
 */
package app.items;

/**
 * One entry of an ItemList. It declares no fields of its own: everything it parses is kept as
 * unknown fields and written back unchanged.
 */
public final class Item extends com.google.protobuf.GeneratedMessageLite
    implements com.google.protobuf.MessageLiteOrBuilder {

  /**
   * Returned by both getDefaultInstanceForType methods; it holds no unknown-field bytes.
   */
  private static final Item DEFAULT_INSTANCE = new Item(com.google.protobuf.ByteString.EMPTY);

  private final com.google.protobuf.ByteString unknownFields;
  private Item(com.google.protobuf.ByteString unknownFields) { this.unknownFields = unknownFields; }

  /**
   * Reads tags until the end of input or a tag that ends a group, sending each field to the
   * unknown-fields stream.
   */
  private Item(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    com.google.protobuf.ByteString.Output unknownFieldsOutput =
        com.google.protobuf.ByteString.newOutput();
    com.google.protobuf.CodedOutputStream unknownFieldsCodedOutput =
        com.google.protobuf.CodedOutputStream.newInstance(unknownFieldsOutput, 1);
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        // A tag of 0 means the input has ended; parseUnknownField returns false on a group end
        // tag, which also stops the loop.
        if (tag == 0 || !parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
          done = true;
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // The partly built message is attached to the error, so a caller can still get at the fields
      // read so far.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O errors are wrapped in the protobuf exception type, with the partial message
      // attached as well.
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e.getMessage()).setUnfinishedMessage(this);
    } finally {
      try {
        // Flushing first moves any buffered bytes into the output, so the snapshot below holds
        // every field read, even after a failure.
        unknownFieldsCodedOutput.flush();
      } catch (java.io.IOException e) {
      } finally {
        this.unknownFields = unknownFieldsOutput.toByteString();
      }
      makeExtensionsImmutable();
    }
  }
  /**
   * Every parse goes through the parsing constructor, which returns the partial message on error
   * and does not throw.
   */
  public static com.google.protobuf.Parser<Item> parser =
      new com.google.protobuf.AbstractParser<Item>() {
    @java.lang.Override
    public Item parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return new Item(input, extensionRegistry);
    }
  };

  @java.lang.Override
  public com.google.protobuf.Parser<Item> getParserForType() {
    return parser;
  }

  public Item getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  public final boolean isInitialized() {
    // No field is required, so every item counts as initialized.
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    // The stored bytes are written unchanged, so the output matches what was parsed.
    output.writeRawBytes(unknownFields);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // The size is just the number of stored bytes, since nothing else is written.
    return unknownFields.size();
  }

  private static ItemBuilder newBuilder() { return new ItemBuilder(); }

  @java.lang.Override
  public ItemBuilder newBuilderForType() { return newBuilder(); }

  /**
   * The builder starts from a copy of this item's bytes through mergeFrom.
   */
  @java.lang.Override
  public ItemBuilder toBuilder() { return newBuilder().mergeFrom(this); }

  public static final class ItemBuilder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Item, ItemBuilder>
      implements com.google.protobuf.MessageLiteOrBuilder {

    private ItemBuilder() {
    }

    @java.lang.Override
    public ItemBuilder mergeFrom(Item other) {
      // Merging appends bytes: if one item holds fields A and another holds B, the result writes A
      // and then B.
      return setUnknownFields(getUnknownFields().concat(other.unknownFields));
    }

    @java.lang.Override
    public ItemBuilder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      Item parsedMessage = null;
      try {
        parsedMessage = parser.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // A failed parse still hands back what it read; the finally block below merges it in
        // before the exception reaches the caller.
        parsedMessage = (Item) e.getUnfinishedMessage();
        throw e;
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    public Item getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    public final boolean isInitialized() {
      return true;
    }

    @java.lang.Override
    public ItemBuilder clone() {
      // Copies the current bytes into a new builder, so later changes to either builder do not
      // touch the other.
      return newBuilder().mergeFrom(buildPartial());
    }

    @java.lang.Override
    public Item build() {
      // Nothing is required, so building never fails and is the same as buildPartial.
      return buildPartial();
    }

    public Item buildPartial() {
      return new Item(getUnknownFields());
    }
  }
}
