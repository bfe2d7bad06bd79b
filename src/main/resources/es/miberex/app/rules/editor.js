// Saving the position editor over the state stored now: only this holding and its own operations change.
(function () {
  function ids(list) { var out = {}; list.forEach(function (x) { out[x.id] = true; }); return out; }
  function mergePositionDraft(base, current, draft, holding) {
    var merged = JSON.parse(JSON.stringify(current)), id = holding.id;
    var fromDraft = draft.holdings.filter(function (h) { return h.id === id; })[0] || holding;
    var saved = JSON.parse(JSON.stringify(holding));
    if (draft.transactions.some(function (t) { return t.holdingId === id; }) || base.transactions.some(function (t) { return t.holdingId === id; })) { saved.shares = fromDraft.shares; saved.costEur = fromDraft.costEur; }
    var index = merged.holdings.map(function (h) { return h.id; }).indexOf(id);
    if (index >= 0) merged.holdings[index] = saved; else merged.holdings.push(saved);
    // Operations of this holding: the ones undone in the editor go, the new ones come; others stay as stored.
    var before = ids(base.transactions), kept = ids(draft.transactions);
    merged.transactions = merged.transactions.filter(function (t) { return t.holdingId !== id || !before[t.id] || kept[t.id]; });
    var present = ids(merged.transactions);
    draft.transactions.forEach(function (t) { if (t.holdingId === id && !before[t.id] && !present[t.id]) merged.transactions.push(t); });
    return merged;
  }
  return { mergePositionDraft: mergePositionDraft };
})();
