-- The backend's tables, rules and functions that the app reads and writes. It expects
-- Supabase's auth.users, auth.uid() and the role "authenticated".

create table profiles (
    id uuid primary key references auth.users on delete cascade,
    display_name text,
    avatar_path text
);

create table memories (
    id uuid primary key default gen_random_uuid(),
    owner_id uuid not null references auth.users,
    title text not null default '',
    started_at timestamptz not null default now(),
    ended_at timestamptz,
    -- An ended memory takes changes again while an edit session runs.
    edit_until timestamptz,
    created_at timestamptz not null default now(),
    deleted_at timestamptz
);

create table memory_members (
    memory_id uuid not null references memories on delete cascade,
    user_id uuid not null references auth.users on delete cascade,
    role text not null check (role in ('creator', 'collaborator', 'follower')),
    joined_at timestamptz not null default now(),
    primary key (memory_id, user_id)
);

create table moments (
    id uuid primary key default gen_random_uuid(),
    memory_id uuid not null references memories on delete cascade,
    updated_by uuid references auth.users,
    title text not null default '',
    note text,
    started_at timestamptz not null default now(),
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now(),
    deleted_at timestamptz
);

create table moment_items (
    id uuid primary key default gen_random_uuid(),
    memory_id uuid not null references memories on delete cascade,
    moment_id uuid not null references moments on delete cascade,
    updated_by uuid references auth.users,
    item_type text not null,
    text_content text,
    caption text,
    storage_identifier text,
    author_id uuid references auth.users,
    author_name text,
    sort_order integer not null default 0,
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now(),
    deleted_at timestamptz
);

create table media_assets (
    id uuid primary key default gen_random_uuid(),
    memory_id uuid not null references memories on delete cascade,
    created_by uuid references auth.users,
    storage_path text,
    media_type text not null,
    mime_type text,
    byte_size bigint,
    original_uploaded boolean not null default false,
    storage_backend text,
    upload_state text,
    r2_original_key text,
    original_etag text,
    preview_path text,
    preview_mime_type text,
    preview_byte_size bigint,
    r2_preview_key text,
    preview_etag text,
    upload_updated_at timestamptz,
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now(),
    deleted_at timestamptz
);

create table memory_invitations (
    token uuid primary key default gen_random_uuid(),
    memory_id uuid not null references memories on delete cascade,
    role text not null check (role in ('collaborator', 'follower')),
    created_by uuid not null references auth.users,
    created_at timestamptz not null default now()
);

-- The signed-in user's role in a memory, or null when they are not a member.
create function member_role(target uuid) returns text
language sql stable security definer set search_path = public as $$
    select role from memory_members where memory_id = target and user_id = auth.uid()
$$;

-- Creators and collaborators change a memory while it is open or an edit session runs.
create function can_write(target uuid) returns boolean
language sql stable security definer set search_path = public as $$
    select exists (
        select 1 from memory_members m join memories e on e.id = m.memory_id
        where m.memory_id = target and m.user_id = auth.uid()
          and m.role in ('creator', 'collaborator')
          and (e.ended_at is null or e.edit_until > now()))
$$;

create function shares_memory(other uuid) returns boolean
language sql stable security definer set search_path = public as $$
    select other = auth.uid() or exists (
        select 1 from memory_members a join memory_members b on a.memory_id = b.memory_id
        where a.user_id = auth.uid() and b.user_id = other)
$$;

create function add_creator() returns trigger
language plpgsql security definer set search_path = public as $$
begin
    insert into memory_members (memory_id, user_id, role) values (new.id, new.owner_id, 'creator');
    return new;
end $$;

create trigger memories_add_creator after insert on memories
    for each row execute function add_creator();

create function tordevel_end_memory(target_memory_id uuid) returns setof memories
language plpgsql security definer set search_path = public as $$
begin
    if member_role(target_memory_id) is distinct from 'creator' then
        raise exception 'Only the creator can end this memory';
    end if;
    return query update memories set ended_at = coalesce(ended_at, now()), edit_until = null
        where id = target_memory_id returning *;
end $$;

create function tordevel_open_memory_edit_session(target_memory_id uuid) returns setof memories
language plpgsql security definer set search_path = public as $$
begin
    if member_role(target_memory_id) is distinct from 'creator' then
        raise exception 'Only the creator can edit an ended memory';
    end if;
    return query update memories set edit_until = now() + interval '30 minutes'
        where id = target_memory_id and ended_at is not null returning *;
end $$;

create function accept_memory_invitation(invitation_token uuid)
returns table (memory_id uuid, role text)
language plpgsql security definer set search_path = public as $$
declare
    invitation memory_invitations;
begin
    select * into invitation from memory_invitations i where i.token = invitation_token;
    if not found then
        raise exception 'Invitation not found';
    end if;
    insert into memory_members (memory_id, user_id, role)
        values (invitation.memory_id, auth.uid(), invitation.role)
        on conflict on constraint memory_members_pkey do nothing;
    return query select invitation.memory_id, member_role(invitation.memory_id);
end $$;

alter table profiles enable row level security;
alter table memories enable row level security;
alter table memory_members enable row level security;
alter table moments enable row level security;
alter table moment_items enable row level security;
alter table media_assets enable row level security;
alter table memory_invitations enable row level security;

create policy profiles_read on profiles for select using (shares_memory(id));
create policy profiles_own on profiles for update using (id = auth.uid());
create policy memories_read on memories for select using (member_role(id) is not null);
create policy memories_create on memories for insert with check (owner_id = auth.uid());
create policy memories_change on memories for update using (member_role(id) = 'creator');
create policy members_read on memory_members for select using (member_role(memory_id) is not null);
create policy members_change on memory_members for update
    using (member_role(memory_id) = 'creator' and role <> 'creator') with check (role <> 'creator');
create policy members_revoke on memory_members for delete
    using (member_role(memory_id) = 'creator' and role <> 'creator');
create policy moments_read on moments for select using (member_role(memory_id) is not null);
create policy moments_write on moments for insert with check (can_write(memory_id));
create policy moments_change on moments for update using (can_write(memory_id));
create policy items_read on moment_items for select using (member_role(memory_id) is not null);
create policy items_write on moment_items for insert with check (can_write(memory_id));
create policy items_change on moment_items for update using (can_write(memory_id));
create policy assets_read on media_assets for select using (member_role(memory_id) is not null);
create policy assets_write on media_assets for insert with check (can_write(memory_id));
create policy invitations_own on memory_invitations for all
    using (member_role(memory_id) = 'creator') with check (member_role(memory_id) = 'creator');

grant usage on schema public to authenticated;
grant select, insert, update, delete on all tables in schema public to authenticated;
grant execute on all functions in schema public to authenticated;
