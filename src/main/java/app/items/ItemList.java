/*
 * Holds an immutable repeated list of Item messages for the protobuf lite runtime, together with
 * parsing, serialization and a builder. The stream constructor reads tags until tag 0: each tag 10
 * (field 1, length-delimited) appends one Item, and other tags are kept as raw bytes in
 * unknownFields. writeTo emits those bytes after the items. The builder collects items
 * copy-on-write, with bit 0 of bitField0_ marking a list it owns. buildPartial hands that list to
 * the new message after wrapping it unmodifiable.
 */
package app.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemList extends com.google.protobuf.GeneratedMessageLite
    implements com.google.protobuf.MessageLiteOrBuilder {
  // Use ItemList.newBuilder() to construct.

  private static final ItemList DEFAULT_INSTANCE;
  static {
    // The noInit constructor leaves items null, so initFields must run to give the shared default
    // instance an empty list.
    DEFAULT_INSTANCE = new ItemList(true);
    DEFAULT_INSTANCE.initFields();
  }


  public static ItemList getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private final com.google.protobuf.ByteString unknownFields;
  private ItemList(boolean noInit) { this.unknownFields = com.google.protobuf.ByteString.EMPTY; }

  private ItemList(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    initFields();
    // Bit 0 records whether this parse has already replaced the shared empty list with its own
    // ArrayList, so later field-1 entries append to that same list.
    int mutable_bitField0_ = 0;
    com.google.protobuf.ByteString.Output unknownFieldsOutput =
        com.google.protobuf.ByteString.newOutput();
    com.google.protobuf.CodedOutputStream unknownFieldsCodedOutput =
        com.google.protobuf.CodedOutputStream.newInstance(unknownFieldsOutput, 1);
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at end of input.
          case 0:
            done = true;
            break;
          default: {
            // Tags this message does not handle are passed to parseUnknownField with
            // unknownFieldsCodedOutput, which collects them into unknownFields; a false return ends
            // the loop like end of input.
            if (!parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // field 1 (items), length-delimited
          case 10: {
            // The empty list from initFields cannot be added to, so the first field-1 entry swaps
            // in a fresh ArrayList.
            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
              items = new ArrayList<Item>();
              mutable_bitField0_ |= 0x00000001;
            }
            items.add(input.readMessage(Item.parser, extensionRegistry));
            break;
          }
        }
      }
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      // The partly filled message is attached so a caller can still recover the items read before
      // the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O failures are rewrapped so callers only see InvalidProtocolBufferException, again
      // carrying the partial message.
      throw new com.google.protobuf.InvalidProtocolBufferException(
          e.getMessage()).setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure, so even a partial message carries an unmodifiable
      // list; without any field-1 entry the empty list is kept.
      if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
        items = Collections.unmodifiableList(items);
      }
      try {
        unknownFieldsCodedOutput.flush();
      } catch (java.io.IOException e) {
      } finally {
        // Unknown fields are assigned whether or not flushing unknownFieldsCodedOutput threw.
        this.unknownFields = unknownFieldsOutput.toByteString();
      }
      makeExtensionsImmutable();
    }
  }
  public static com.google.protobuf.Parser<ItemList> parser =
      new com.google.protobuf.AbstractParser<ItemList>() {
    @java.lang.Override
    public ItemList parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return new ItemList(input, extensionRegistry);
    }
  };

  @java.lang.Override
  public com.google.protobuf.Parser<ItemList> getParserForType() {
    return parser;
  }

  public ItemList getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  private List<Item> items;

  public List<Item> getItemsList() {
    return items;
  }

  private void initFields() {
    items = Collections.emptyList();
  }
  /**
   * -1 means not yet computed and 1 means initialized; this method only ever stores 1, so it
   * returns true on every call.
   */
  private byte memoizedIsInitialized = -1;

  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    // Calls getSerializedSize() first so the size is cached before output is written.
    getSerializedSize();
    // Each item is written as field 1, length-delimited, in list order, and the raw unknown bytes
    // follow unchanged.
    for (int i = 0; i < items.size(); i++) {
      output.writeMessage(1, items.get(i));
    }
    output.writeRawBytes(unknownFields);
  }

  /**
   * -1 means not computed; the message never changes after construction, so the cached size stays
   * valid.
   */
  private int memoizedSerializedSize = -1;

  @java.lang.Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    // Each term covers the tag, the length prefix and the body: an item whose body is 3 bytes adds
    // 1 tag byte, 1 length byte and 3, giving 5.
    for (int i = 0; i < items.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, items.get(i));
    }
    size += unknownFields.size();
    memoizedSerializedSize = size;
    return size;
  }

  public int getItemsCount() {
    return items.size();
  }

  /**
   * Only unknown fields come from the builder here; buildPartial assigns items right after this
   * constructor returns.
   */
  private ItemList(com.google.protobuf.GeneratedMessageLite.Builder builder) {
    super(builder);
    this.unknownFields = builder.getUnknownFields();
  }

  public static ItemListBuilder newBuilder() { return ItemListBuilder.create(); }

  @java.lang.Override
  public ItemListBuilder newBuilderForType() { return newBuilder(); }

  public static ItemListBuilder newBuilder(ItemList prototype) {
    return newBuilder().mergeFrom(prototype);
  }

  @java.lang.Override
  public ItemListBuilder toBuilder() { return newBuilder(this); }

  public static final class ItemListBuilder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        ItemList, ItemListBuilder>
      implements com.google.protobuf.MessageLiteOrBuilder {
    private static ItemListBuilder create() {
      return new ItemListBuilder();
    }

    private ItemListBuilder() {
      maybeForceBuilderInitialization();
    }

    @java.lang.Override
    public ItemListBuilder mergeFrom(ItemList other) {
      // Merging the default instance changes nothing, not even the unknown fields.
      if (other == ItemList.getDefaultInstance()) return this;
      if (!other.items.isEmpty()) {
        // An empty builder shares the other message's list and clears bit 0, so
        // ensureItemsIsMutable copies it before any later change can reach that message.
        if (items.isEmpty()) {
          items = other.items;
          bitField0_ = (bitField0_ & ~(0x00000001));
        } else {
          // Otherwise the list is made private once and appended to, e.g. 2 existing items plus 3
          // from other give 5.
          ensureItemsIsMutable();
          items.addAll(other.items);
        }

      }
      // Unknown bytes accumulate as the builder's bytes followed by other's.
      setUnknownFields(getUnknownFields().concat(other.unknownFields));
      return this;
    }

    /**
     * Bit 0 set means items is an ArrayList owned only by this builder and safe to modify.
     */
    private int bitField0_;

    private List<Item> items = Collections.emptyList();

    /**
     * Copies the list once before the first change; later calls see bit 0 set and do nothing.
     */
    private void ensureItemsIsMutable() {
      if (!((bitField0_ & 0x00000001) == 0x00000001)) {
        items = new ArrayList<Item>(items);
        bitField0_ |= 0x00000001;
      }
    }

    @java.lang.Override
    public ItemListBuilder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // On a parse error the unfinished message, if any, is merged in the finally block before the
      // exception propagates, so the builder keeps whatever was read before the failure.
      ItemList parsedMessage = null;
      try {
        parsedMessage = parser.parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        parsedMessage = (ItemList) e.getUnfinishedMessage();
        throw e;
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private void maybeForceBuilderInitialization() {
    }

    public ItemList getDefaultInstanceForType() {
      return ItemList.getDefaultInstance();
    }

    public final boolean isInitialized() {
      return true;
    }

    @java.lang.Override
    public ItemListBuilder clone() {
      // buildPartial freezes this builder's list, so the clone and this builder share it until
      // either one adds and triggers a copy.
      return create().mergeFrom(buildPartial());
    }

    @java.lang.Override
    public ItemList build() {
      ItemList result = buildPartial();
      // ItemList.isInitialized only returns true, so this check passes for every result.
      if (!result.isInitialized()) {
        throw com.google.protobuf.AbstractMessageLite.Builder.newUninitializedMessageException(
            result);
      }
      return result;
    }

    public ItemList buildPartial() {
      ItemList result = new ItemList(this);
      // After wrapping, bit 0 is cleared, so a later add on this builder copies first and leaves
      // the built message unchanged; an unowned list, either empty or shared by a merge, is passed
      // on as it is.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        items = Collections.unmodifiableList(items);
        bitField0_ = (bitField0_ & ~(0x00000001));
      }
      result.items = items;
      return result;
    }

  }
}
